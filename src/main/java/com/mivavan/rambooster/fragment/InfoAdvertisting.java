package com.mivavan.rambooster.fragment;

/**
 * Describes one tour page by resource IDs only: an icon drawable, a title string and a message
 * string.
 */
class InfoAdvertisting {
    /**
     * The owning fragment is stored but not read anywhere in this class.
     */
    final ProductTourFragment fragment;

	// Icon ID of advertising
    final int iconId;
    
    // Store title information of advertising
    final int title_id;
    
    // Store messager information of advertising
    final int messager_id;
    
    /**
     * Constructor of InfoAdvertisting object
     * @param fragment is the fragment showing this info
     * @param iconId is icon ID of the page
     * @param title_id is the string ID of the page title
     * @param messager_id is the string ID of the page message
     */
    public InfoAdvertisting(ProductTourFragment fragment, int iconId, int title_id, int messager_id) {
        this.fragment = fragment;
        this.iconId = iconId;
    	this.title_id = title_id;
        this.messager_id = messager_id;
    }
}
