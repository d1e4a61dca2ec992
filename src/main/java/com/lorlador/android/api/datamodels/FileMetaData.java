/*
 * Holds the metadata of one stored file as public fields and lets it travel between Android
 * components as a Parcelable. The parcel constructor reads values in exactly the order
 * writeToParcel writes them, with booleans carried as ints, so the two must change together;
 * FileStructure and Highlight append their own fields after these. equals and hashCode use the
 * same fourteen fields, leaving out mParentPath, mCategory and mMirrored. FileNameComparator
 * orders lists by type and then by name.
 */
package com.lorlador.android.api.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class FileMetaData implements Parcelable {

    public String mAlbum;

    public String mParentPath;

    public String mArtist;

    public String mName;

    public String mManifestName;

    public String mMime;

    public String mPath;

    public String mServerId;

    public String mOriginDevice;

    public String mSyncType;

    public long mMtime;

    /**
     * Kept as text rather than a number; it takes part in equals and hashCode by string equality,
     * so "10" and "010" are unequal.
     */
    public String mSize;

    public int mType;

    /**
     * Parceled as 1 or 0 and counted in equals and hashCode.
     */
    public boolean mIsFavorite;

    public int mFileType;

    public String mCategory;

    /**
     * Parceled like mIsFavorite but left out of equals, hashCode and toString.
     */
    public boolean mMirrored;

    /**
     * Leaves every field at its default (null, zero or false) for callers to fill in.
     */
    public FileMetaData() {
    }

    /**
     * Each read must match writeToParcel's write at the same position; reading one field out of
     * order shifts every later value.
     */
    public FileMetaData(final Parcel in) {
        mAlbum = in.readString();
        mParentPath = in.readString();
        mArtist = in.readString();
        mName = in.readString();
        mManifestName = in.readString();
        mMime = in.readString();
        mPath = in.readString();
        mServerId = in.readString();
        mOriginDevice = in.readString();
        mSyncType = in.readString();
        mMtime = in.readLong();
        mSize = in.readString();
        mType = in.readInt();
        // Any non-zero int reads as true, matching the 1 or 0 written.
        mIsFavorite = in.readInt() != 0;
        mFileType = in.readInt();
        mCategory = in.readString();
        mMirrored = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // Zero flags no file descriptors among the parceled contents.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mAlbum);
        dest.writeString(mParentPath);
        dest.writeString(mArtist);
        dest.writeString(mName);
        dest.writeString(mManifestName);
        dest.writeString(mMime);
        dest.writeString(mPath);
        dest.writeString(mServerId);
        dest.writeString(mOriginDevice);
        dest.writeString(mSyncType);
        dest.writeLong(mMtime);
        dest.writeString(mSize);
        dest.writeInt(mType);
        // The flag goes out as an int, 1 for true and 0 for false, which the parcel constructor
        // turns back with != 0.
        if (mIsFavorite) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(mFileType);
        dest.writeString(mCategory);
        if (mMirrored) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Lists only some fields, leaving out parent path, origin device, sync type, favorite,
        // file type, category and mirrored; null fields print as null.
        sb.append("Album[").append(mAlbum)
                .append("] Name[").append(mName).append("] Maniefest Name[").append(mManifestName)
                .append("] Mime[")
                .append(mMime).append("] Path[").append(mPath).append("] Id[").append(mServerId)
                .append("] Mtime[")
                .append(mMtime).append("] Size[").append(mSize).append("] Type[").append(mType)
                .append("] Artist[")
                .append(mArtist).append("]");
        return sb.toString();
    }

    /**
     * Android rebuilds instances from a parcel through this static field; FileStructure and
     * Highlight declare their own.
     */
    public static final Parcelable.Creator<FileMetaData> CREATOR = new Parcelable.Creator<FileMetaData>() {
        @Override
        public FileMetaData createFromParcel(final Parcel source) {
            return new FileMetaData(source);
        }

        @Override
        public FileMetaData[] newArray(final int size) {
            return new FileMetaData[size];
        }
    };

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over the same fields equals compares, so equal objects hash
        // alike; null strings add 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mAlbum == null) ? 0 : mAlbum.hashCode());
        result = prime * result + ((mArtist == null) ? 0 : mArtist.hashCode());
        result = prime * result + mFileType;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mIsFavorite ? 1231 : 1237);
        result = prime * result + ((mManifestName == null) ? 0 : mManifestName.hashCode());
        result = prime * result + ((mMime == null) ? 0 : mMime.hashCode());
        // Folds the high 32 bits into the low ones, as Long.hashCode does.
        result = prime * result + (int) (mMtime ^ (mMtime >>> 32));
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mOriginDevice == null) ? 0 : mOriginDevice.hashCode());
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mServerId == null) ? 0 : mServerId.hashCode());
        result = prime * result + ((mSize == null) ? 0 : mSize.hashCode());
        result = prime * result + ((mSyncType != null) ? mSyncType.hashCode() : 0);
        result = prime * result + mType;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a FileStructure or Highlight never equals a plain
        // FileMetaData even with the same field values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileMetaData other = (FileMetaData) obj;
        if (mAlbum == null) {
            if (other.mAlbum != null) {
                return false;
            }
        } else if (!mAlbum.equals(other.mAlbum)) {
            return false;
        }
        if (mArtist == null) {
            if (other.mArtist != null) {
                return false;
            }
        } else if (!mArtist.equals(other.mArtist)) {
            return false;
        }
        if (mFileType != other.mFileType) {
            return false;
        }
        if (mIsFavorite != other.mIsFavorite) {
            return false;
        }
        if (mManifestName == null) {
            if (other.mManifestName != null) {
                return false;
            }
        } else if (!mManifestName.equals(other.mManifestName)) {
            return false;
        }
        if (mMime == null) {
            if (other.mMime != null) {
                return false;
            }
        } else if (!mMime.equals(other.mMime)) {
            return false;
        }
        if (mMtime != other.mMtime) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }

        if (mOriginDevice == null) {
            if (other.mOriginDevice != null) {
                return false;
            }
        } else if (!mOriginDevice.equals(other.mOriginDevice)) {
            return false;
        }
        if (mPath == null) {
            if (other.mPath != null) {
                return false;
            }
        } else if (!mPath.equals(other.mPath)) {
            return false;
        }
        if (mServerId == null) {
            if (other.mServerId != null) {
                return false;
            }
        } else if (!mServerId.equals(other.mServerId)) {
            return false;
        }
        if (mSize == null) {
            if (other.mSize != null) {
                return false;
            }
        } else if (!mSize.equals(other.mSize)) {
            return false;
        }
        if (mSyncType == null) {
            if (other.mSyncType != null) {
                return false;
            }
        } else if (!mSyncType.equals(other.mSyncType)) {
            return false;
        }
        if (mType != other.mType) {
            return false;
        }
        return true;
    }

    public static Comparator<FileMetaData> FileNameComparator = new Comparator<FileMetaData>() {
        @Override
        public int compare(final FileMetaData first, final FileMetaData second) {
            // A higher mType sorts first; equal types fall back to name order.
            final int file1Type = first.mType;
            final int file2Type = second.mType;
            String file1Name = first.mName;
            String file2Name = second.mName;

            // Upper-casing makes the name comparison ignore case; a null mName throws
            // NullPointerException here.
            file1Name = file1Name.toUpperCase();
            file2Name = file2Name.toUpperCase();

            // For types 2 and 1, the type-2 item comes first; for two type-1 items named "beta"
            // and "Alpha", "ALPHA" precedes "BETA".
            if (file1Type > file2Type) {
                return -1;
            } else if (file1Type < file2Type) {
                return 1;
            } else {
                return file1Name.compareTo(file2Name);
            }
        }
    };

}
