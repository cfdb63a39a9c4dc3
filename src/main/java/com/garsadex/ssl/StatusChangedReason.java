/*
 * Pairs a ReasonCode with a text that describes it.
 */
package com.garsadex.ssl;

import com.garsadex.ssl.common.ReasonCode;

public class StatusChangedReason {
    public ReasonCode reasonCode;
    public String reasonDes;
}
