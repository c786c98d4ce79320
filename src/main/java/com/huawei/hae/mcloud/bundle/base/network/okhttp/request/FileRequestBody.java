package com.huawei.hae.mcloud.bundle.base.network.okhttp.request;

import java.io.File;

import okhttp3.MediaType;

/**
 * The whole file as a request body.
 */
public class FileRequestBody extends BlockRequestBody {

    public FileRequestBody(File file, MediaType mediaType) {
        super(file, 0, file.length(), mediaType);
    }
}
