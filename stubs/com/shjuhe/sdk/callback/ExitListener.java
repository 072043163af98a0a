package com.shjuhe.sdk.callback;

/**
 * Stand-in for the aggregator host: told when the player confirms leaving the game.
 */
public interface ExitListener {
    void onConfirm();
}
