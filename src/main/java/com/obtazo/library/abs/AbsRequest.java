package com.obtazo.library.abs;

import android.content.Context;

import com.obtazo.library.entity.CustomMultipartEntity;
import com.obtazo.library.interfaces.NotRequestValue;
import com.obtazo.library.manager.FileUploadManager;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of a task: every public field of the request (inherited ones too) is sent under its
 * name, except those marked @NotRequestValue.
 */
public abstract class AbsRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Upload progress of the file parts of this request.
     */
    public transient CustomMultipartEntity.OnFileUploadProgressListener listener;

    private transient List<String> uploadingPaths;

    public AbsRequest() {
    }

    private Field[] getRequestFields() {
        List<Field> list = new ArrayList<Field>();
        for (Field field : getClass().getFields()) {
            if (!field.isAnnotationPresent(NotRequestValue.class)) {
                list.add(field);
            }
        }
        return list.toArray(new Field[list.size()]);
    }

    /**
     * Form parameters for a GET or url-encoded POST.
     */
    public List<NameValuePair> getBody(Context context) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        addParams(context, params, getRequestFields());
        return params;
    }

    /**
     * Null values and the progress listener are left out, Booleans become "1"/"0", other values
     * their text.
     */
    protected void addParams(Context context, ArrayList<NameValuePair> params, Field[] fields) {
        for (Field field : fields) {
            Object value = getValue(field);
            if (value != null && !(value instanceof CustomMultipartEntity.OnFileUploadProgressListener)) {
                params.add(new BasicNameValuePair(field.getName(), toText(value)));
            }
        }
    }

    private Object getValue(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static String toText(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
    }

    /**
     * Multipart body: File fields as file parts, other values as text parts. The entity is
     * registered under each file's path until finish().
     */
    public HttpEntity getMultipartEntity(AbsTask<?> task) throws Exception {
        CustomMultipartEntity entity = new CustomMultipartEntity(listener);
        uploadingPaths = new ArrayList<String>();
        Charset utf8 = Charset.forName("UTF-8");
        for (Field field : getRequestFields()) {
            Object value = getValue(field);
            if (value == null || value instanceof CustomMultipartEntity.OnFileUploadProgressListener) {
                continue;
            }
            if (value instanceof File) {
                entity.addPart(field.getName(), new FileBody((File) value));
                uploadingPaths.add(((File) value).getPath());
                FileUploadManager.addEntity(((File) value).getPath(), entity);
            } else {
                entity.addPart(field.getName(), new StringBody(toText(value), utf8));
            }
        }
        return entity;
    }

    /**
     * Called after the multipart body was sent.
     */
    public void finish() {
        if (uploadingPaths != null) {
            for (String path : uploadingPaths) {
                FileUploadManager.removeEntity(path);
            }
            uploadingPaths = null;
        }
    }
}
