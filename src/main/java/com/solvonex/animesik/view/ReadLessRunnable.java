/*
 * Collapses the text again by passing the span's view and original sequence back to
 * setCollapsibleText.
 */
package com.solvonex.animesik.view;

class ReadLessRunnable implements Runnable {

    final ReadLessSpan readLessSpan;

    ReadLessRunnable (ReadLessSpan readLessSpan) {
        this.readLessSpan = readLessSpan;
    }

    @Override
    public void run() {
        readLessSpan.expandableText.setCollapsibleText(readLessSpan.textView,
                readLessSpan.sequence);
    }
}
