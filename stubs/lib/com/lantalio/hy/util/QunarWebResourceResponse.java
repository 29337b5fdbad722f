// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): a response a
// WebViewStateListener gives instead of the network (made into a WebResourceResponse).
package com.lantalio.hy.util;

import java.io.InputStream;

public class QunarWebResourceResponse {
    public final String mimeType;
    public final String encoding;
    public final InputStream data;

    public QunarWebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }
}
