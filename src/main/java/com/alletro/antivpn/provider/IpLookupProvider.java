package com.alletro.antivpn.provider;

import com.alletro.antivpn.model.IpLookupResult;

import java.util.concurrent.CompletableFuture;

public interface IpLookupProvider {

    String id();

    /**
     * Every provider here turns errors into a failure result, so the future does not complete
     * exceptionally.
     */
    CompletableFuture<IpLookupResult> lookup(String ip, int timeoutSeconds);
}
