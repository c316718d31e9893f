// Stand-in for the Umeng update SDK's update description; the stand-in agent never offers one.
package com.umeng.update;

public class UpdateResponse {
}
