/*
 * Carries a block of text with its pos value and start/end fields.
 */
package com.valbevex.livereader;

public class bookPage {
    CharSequence text;
    int pos;
    int start, end;

    bookPage(CharSequence text, int pos){
        this.text = text;
        this.pos = pos;
    }
}
