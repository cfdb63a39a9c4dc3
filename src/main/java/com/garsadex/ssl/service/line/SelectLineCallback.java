package com.garsadex.ssl.service.line;

/**
 * Outcome of a line selection: success with a LineResult, or failure with an error code.
 */
public interface SelectLineCallback {

    void onSelectLineSuccess(LineResult lineResult, boolean lineChanged);

    /**
     * @param code a LineSelectionTask.ErrorCode value
     */
    void onSelectLineFailed(int code);
}
