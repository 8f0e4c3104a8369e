package com.zenbetro.mp3;

/**
 * Lets its owner take over a choice made in an ActivityHistoryModel.
 */
interface ChoosePolicy {
    /**
     * True when the choice is handled here; the model then neither records it nor returns an
     * intent.
     */
    boolean handlesChoice();
}
