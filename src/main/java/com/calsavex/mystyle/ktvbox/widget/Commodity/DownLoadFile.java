/*
 * Downloads a URL into a given directory. A single shared observer unzips any finished .zip file
 * into an "html" folder beside it, which is where the gift display looks for HTML animations.
 */
package com.calsavex.mystyle.ktvbox.widget.Commodity;

import com.obtazo.library.manager.FileDownLoadManager;
import com.obtazo.library.util.FileUtil;

import java.io.File;

public final class DownLoadFile {
    private static final FileDownLoadManager.DownloadObserver observer = new FileDownLoadManager.DownloadObserver() {
        @Override
        public void onDownloadFinish(final String url, final File file) {
            if (file.getName().endsWith(".zip")) {
                FileUtil.unzip(file, file.getParentFile().getPath() + File.separator + "html");
            }
        }
    };

    public static void downloadFile(final File dir, final String url) {
        FileDownLoadManager.download(url, null, dir.getPath(), observer);
    }
}
