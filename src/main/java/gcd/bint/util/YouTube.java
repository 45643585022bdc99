/*
 * Turns a video link into thumbnail image URLs. get extracts the video id from either a short
 * youtu.be link or the "v" query parameter. It then appends each Size file name to the image host
 * prefix and fills the matching Images field. Size also records pixel dimensions, but get reads
 * only fileName.
 */
package gcd.bint.util;

public class YouTube {

    public static class Images {
        public String DEFAULT, SD, HQ, MQ, MAX;

        private enum Size {
            DEFAULT(120, 90, "default.jpg"),
            SD(640, 480, "sddefault.jpg"),
            HQ(480, 360, "hqdefault.jpg"),
            MQ(320, 180, "mqdefault.jpg"),
            MAX(1280, 720, "maxresdefault.jpg");

            private final int w, h;
            private final String fileName;

            Size(int w, int h, String fileName) {
                this.w = w;
                this.h = h;
                this.fileName = fileName;
            }
        }
    }

    public static Images get(String url) {
        Images thumbnails = new Images();
        String id;
        // For short links, the id is the text after the prefix, up to any query.
        if (url.startsWith("https://youtu.be") || url.startsWith("https://www.youtu.be") ||
                url.startsWith("http://youtu.be") || url.startsWith("http://www.youtu.be")) {
            id = url.replace("https://youtu.be/", "");
            id = id.replace("https://www.youtu.be/", "");
            id = id.replace("http://youtu.be/", "");
            id = id.replace("http://www.youtu.be/", "");
            id = id.split("\\?")[0];
        } else {
            int index = url.lastIndexOf('?');
            url = index == -1 ? "" : url.substring(index + 1);
            id = Common.pattern(url, "v=([^&]*)");
        }
        // Without an id, every field of the returned Images stays null.
        if (id == null)
            return thumbnails;
        String prefix = "https://img.youtube.com/vi/" + id + "/";
        thumbnails.DEFAULT = prefix + Images.Size.DEFAULT.fileName;
        thumbnails.SD = prefix + Images.Size.SD.fileName;
        thumbnails.HQ = prefix + Images.Size.HQ.fileName;
        thumbnails.MQ = prefix + Images.Size.MQ.fileName;
        thumbnails.MAX = prefix + Images.Size.MAX.fileName;
        return thumbnails;
    }
}
