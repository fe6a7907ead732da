/*
 * Stand-in for image-chooser-library's ChosenImages (com.kbeanie.imagechooser.api, not served): a
 * multiple choice. Its only use is the listener's signature: this chooser picks one image at a time.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImages {
}
