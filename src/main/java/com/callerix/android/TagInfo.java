/*
 * Serializable holder for a tag name and three usage counts, where -1 marks counts the
 * one-argument constructor leaves unset; being Serializable lets it travel in Bundles and Intents.
 */
package com.callerix.android;

import java.io.Serializable;

public class TagInfo implements Serializable {
    String tag = "";
    int tagging_count = -1;
    int song_tagging_count = -1;
    int comment_tagging_count = -1;

    public TagInfo(String tag){
        this.tag = tag;
    }

    public TagInfo(String tag, int taggingCount, int songTaggingCount, int commentTaggingCount) {
        this.tag = tag;
        tagging_count = taggingCount;
        song_tagging_count = songTaggingCount;
        comment_tagging_count = commentTaggingCount;
    }
}
