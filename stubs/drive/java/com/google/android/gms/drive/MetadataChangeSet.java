// Stand-in for play-services-drive (see Drive): the title and type of a file or folder.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String mTitle;
    /**
     * Never read by this stub; Drive stores it.
     */
    final String mMimeType;

    private MetadataChangeSet(String title, String mimeType) {
        mTitle = title;
        mMimeType = mimeType;
    }

    public static class Builder {
        private String mTitle, mMimeType;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle, mMimeType);
        }
    }
}
