/*
 * Declares no members, so every field, method and creator comes from FileMetaData.
 */
package com.lorlador.android.api.datamodels;

public class Track extends FileMetaData {

}
