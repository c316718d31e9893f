/*
 * Enumerates two advertisement kinds, KTV_USAGE and FREE_BACKGROUND, which carry no extra data.
 */
package com.calsavex.mystyle.controller.model;

public enum AdvType {

	KTV_USAGE, FREE_BACKGROUND

}
