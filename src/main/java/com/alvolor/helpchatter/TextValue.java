/*
 * Holds one string, set in the constructor and returned by getText.
 */
package com.alvolor.helpchatter;

public class TextValue {
    private String text;

    public TextValue(String text){
        this.text = text;
    }

    public String getText(){
        return text;
    }
}
