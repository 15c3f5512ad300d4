/*
 * Two display choices for a state: ProgressBar or BrainState.
 */
package com.valdelin.demo.ui;

enum ShowStateMode {
    ProgressBar,
    BrainState
}
