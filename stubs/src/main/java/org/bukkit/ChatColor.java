// Stand-in for the host's Bukkit API: only the members the plug-in calls.
package org.bukkit;

public final class ChatColor {
    private ChatColor() {
    }

    /** Turns the alternate character followed by a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return textToTranslate.replaceAll("\\Q" + altColorChar + "\\E([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
