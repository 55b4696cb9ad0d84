/*
 * Stand-in for the ad network's settings: the placements that the pages hand to AdLoader.
 */
package com.mivorio.dev341420.app417183;

public class AdConfig {
    public enum AdPlacement {
        CONTENT, DEFAULT, BOTTOM_BANNER
    }
}
