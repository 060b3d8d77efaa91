/*
 * Declares the contract for turning English field names and coded values of a layer, and of a type
 * within it, into Chinese display text.
 */
package com.example.artc;

import android.content.Context;

public abstract class PipeAttributeHelper {

    Context mContext;

    public PipeAttributeHelper(Context context) {
        mContext = context;
    }

    public abstract String getChtAttribFromCode(String LayerName, String TypeName, String FieldName, String sValue);

    public abstract String getChtFieldNameFromEng(String LayerName, String TypeName, String FieldName);
}
