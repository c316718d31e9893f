// Stand-in for the Umeng update SDK's update description, as the stand-in agent hands it from its
// check to its dialog: the version offered and where its apk is.
package com.umeng.update;

public class UpdateResponse {

	/** The version's name, e.g. "2.0". */
	public String version;

	/** The apk's URL. */
	public String path;
}
