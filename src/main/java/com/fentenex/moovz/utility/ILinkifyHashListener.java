package com.fentenex.moovz.utility;

/**
 * Told by {@link LinkifyHash} which hashtag was tapped, with its leading '#'.
 */
public interface ILinkifyHashListener {

    void onHashClicked(String hash);
}
