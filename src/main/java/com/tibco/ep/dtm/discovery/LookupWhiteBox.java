/*
 * Callback that IPv4Lookup fires when a fully qualified service name lets discoverServices stop at
 * the first response.
 */
package com.tibco.ep.dtm.discovery;

interface LookupWhiteBox
{
    void discoverServicesOptimized();
}
