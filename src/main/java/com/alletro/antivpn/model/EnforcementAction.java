/*
 * Fixed set of four constants, one per kind of enforcement response.
 */
package com.alletro.antivpn.model;

public enum EnforcementAction {
    KICK,
    LOG,
    NOTIFY_STAFF,
    COMMAND
}
