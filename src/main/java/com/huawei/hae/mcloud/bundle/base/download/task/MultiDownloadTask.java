/*
 * Downloads a file over HTTP in several byte ranges at once and can resume an interrupted
 * download. done() sends one probe request and reads the file name, the total length from
 * Content-Range and a check code from its headers. It then either reports a file that is already
 * complete, splits the file into fresh ranges, or rebuilds the ranges from the cache file.
 * splitRequest records each range's start and end in that cache file and sizes the .tmp file to
 * the full length. Each range is fetched asynchronously, and saveRangeFile writes its bytes into
 * the mapped .tmp file while advancing the range's saved start, so a later run resumes from there.
 * done() polls finishRangeCount until every range has reported, and progress, start and error
 * events reach a WrapHandler as Messages.
 */
package com.huawei.hae.mcloud.bundle.base.download.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.hae.mcloud.bundle.base.download.DownloadConstants;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadInfo;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadRequest;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadResponse;
import com.huawei.hae.mcloud.bundle.base.network.Network;
import com.huawei.hae.mcloud.bundle.base.network.NetworkResponse;
import com.huawei.hae.mcloud.bundle.base.network.callback.InputStreamCallback;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.FileUtils;
import com.huawei.hae.mcloud.bundle.base.util.IOUtils;
import com.huawei.hae.mcloud.bundle.base.util.MapUtils;
import com.huawei.hae.mcloud.bundle.base.util.SDCardUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiDownloadTask implements IDownloadTask {
    /**
     * Incremented through the synchronized addCount by range callbacks and read without a lock by
     * the polling loop in done(); volatile makes each increment visible to that loop. Because it
     * is instance state reset in done(), one instance serves one download at a time.
     */
    private volatile int finishRangeCount;
    /**
     * Bytes already on disk according to the cache file, summed in buildRequestsFormCache; it
     * stays zero when the ranges are split afresh.
     */
    private long writedLength;

    @Override
    public void cancel(String key) {
        Network.cancel(key);
    }

    @Override
    public void done(DownloadRequest request) {
        // A request that is no longer ongoing is ignored, so a cancelled download is not
        // restarted.
        if (!request.isOnGoing()) {
            return;
        }
        if (request.isSingleThread()) {
            new DownloadTask().done(request);
            return;
        }
        // This synchronous probe is used only for its status code and headers.
        DownloadResponse response = sendRequest(request);
        final WrapHandler wrapHandler = new WrapHandler(request);
        if (isSuccessful(response.getCode())) {
            if (StringUtils.isEmpty(response.getFileName())) {
                sendErrorMessage("Filename should be not null", 12001, wrapHandler);
                return;
            } else if (StringUtils.isEmptyOrZero(response.getFileLength())) {
                MLog.p("Download", "The server does not support the breakpoint download.Use DownloadTask!");
                new DownloadTask().done(request);
                return;
            } else {
                // The handler receives the total size, info and temp name before any progress or
                // start message is sent.
                inflateHandler(response, wrapHandler);
                // When the complete file is already present, its full length goes out as one
                // progress message and nothing is fetched.
                if (hasDownloaded(response)) {
                    MLog.p("Download", "The file hasDownloaded!");
                    sendProgress(FileUtils.newFile(response.getSavePath(), response.getFileName()).length(), wrapHandler);
                    return;
                }
                // Must precede buildRequestsFormCache, which adds into writedLength, and the
                // polling loop, which counts from zero.
                reset();
                List<DownloadRequest> rangeRequests;
                // When the server's file differs from what was cached, old temp files and the
                // stored code are dropped and the new code is saved before splitting.
                if (hasUpdatedByServer(request, response)) {
                    deleteTempFile(request);
                    saveCheckCode(request, response.getCheckCode());
                    rangeRequests = splitRequest(request, response);
                } else {
                    rangeRequests = buildRequestsFormCache(request);
                }
                // An empty list means splitting or reading the cache file threw.
                if (rangeRequests.isEmpty()) {
                    sendErrorMessage("The ranges could not be read or written", -1, wrapHandler);
                    return;
                }
                // For example, a 10485760-byte file with 4194304 bytes cached needs 10485760 +
                // 1048576 - 4194304 = 7340032 bytes free.
                if (SDCardUtils.isFreeSpaceEnough(getNeedSpace(response.getFileLength()))) {
                    sendOnStart(this.writedLength, wrapHandler);
                    final int count = rangeRequests.size();
                    for (int i = 0; i < count; i++) {
                        // A per-iteration copy that the anonymous callback can capture.
                        int rangeIndex = i;
                        final DownloadRequest rangeRequest = rangeRequests.get(i);
                        // A range whose saved start has passed its end is finished; the last one
                        // ends at the file length, so it is finished when its start reaches it.
                        if (rangeRequest.getStart() > (i == count - 1 ? rangeRequest.getEnd() - 1 : rangeRequest.getEnd())) {
                            // Skipped ranges still count as finished; otherwise the polling loop
                            // would never reach count.
                            addCount();
                            continue;
                        }
                        sendRequest(rangeRequest, new InputStreamCallback() {
                            @Override
                            public void onSuccess(Map<String, String> headers, InputStream is) {
                                if (headers != null) {
                                    MLog.p("Download", headers.toString());
                                }
                                saveRangeFile(is, rangeIndex, rangeRequest, response, count, request, wrapHandler);
                                // Both callbacks call addCount, so a failed range ends the wait
                                // just like a successful one.
                                addCount();
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                sendErrorMessage(message, code, wrapHandler);
                                addCount();
                            }
                        });
                    }
                    // Wait until every range request has either succeeded or failed
                    while (this.finishRangeCount < count) {
                        try {
                            // An interrupt is only logged; the loop keeps waiting until every
                            // range has reported.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            MLog.w("Download", "", e);
                        }
                    }
                    MLog.p("Download", StringUtils.formatWithDefault("download finish"));
                    // With status code 1 the .tmp and cache files and the stored check code are
                    // removed before returning.
                    if (request.getStatusCode() == 1) {
                        deleteTempFile(request);
                        return;
                    }
                    return;
                }
                sendErrorMessage("The free space of sdcard is not enough", 12002, wrapHandler);
                return;
            }
        } else if (request.isOnGoing()) {
            sendErrorMessage(response.getErrorMessage(), response.getCode(), wrapHandler);
        }
    }

    void inflateHandler(DownloadResponse dr, WrapHandler handler) {
        // The length was already checked to be neither empty nor zero, so this parse sees a real
        // Content-Range total.
        handler.setTotalSize(Long.parseLong(dr.getFileLength()));
        handler.setDownloadInfo(buildDownloadInfo(dr));
        handler.setTmpFileName(dr.getTmpFileName());
    }

    private void reset() {
        this.finishRangeCount = 0;
        this.writedLength = 0;
    }

    long getNeedSpace(String fileLength) {
        // Adds a 1048576-byte (1 MiB) margin to the file length and subtracts the bytes already
        // cached.
        return (1048576 + Long.parseLong(fileLength)) - this.writedLength;
    }

    private void deleteTempFile(DownloadRequest request) {
        MLog.p("Download", "MultiDownloadTask deleteTempFile");
        // Removes the fileName + ".tmp" file and the range cache file, and then the stored check
        // code.
        FileUtils.deleteFile(new File(request.getSavePath(), request.getFileName() + ".tmp"));
        FileUtils.deleteFile(new File(request.getSavePath(), request.getCacheTempFileName()));
        removeCheckCode(request);
    }

    private DownloadRequest buildRangeRequest(DownloadRequest request, long startPos, long endPos) {
        // The Range header bounds are inclusive, so start 0 and end 4194303 request the first
        // 4194304 bytes.
        DownloadRequest rangeRequest = request.clone();
        String range = StringUtils.formatWithDefault("bytes=%d-%d", startPos, endPos);
        rangeRequest.setStart(startPos);
        rangeRequest.setEnd(endPos);
        rangeRequest.getHeader().put("Range", range);
        MLog.p("Download", "buildRangeRequest range = " + range);
        return rangeRequest;
    }

    private boolean hasUpdatedByServer(DownloadRequest request, DownloadResponse response) {
        // Without a check code, a .tmp file whose length differs from the server length counts as
        // changed; splitRequest sizes the .tmp to the full length, so a matching length means an
        // earlier split exists.
        if (StringUtils.isEmpty(response.getCheckCode())) {
            if (Long.parseLong(response.getFileLength()) != FileUtils.newFile(response.getSavePath(), response.getTmpFileName()).length()) {
                return true;
            }
            return false;
        } else if (!response.getCheckCode().equals(getCheckCodeFromCache(request))) {
            return true;
        } else {
            return false;
        }
    }

    private DownloadInfo buildDownloadInfo(DownloadResponse dr) {
        DownloadInfo info = new DownloadInfo();
        info.setTaskId(dr.getTaskId());
        info.setFileName(dr.getFileName());
        info.setSavePath(dr.getSavePath());
        info.setUrl(dr.getUrl());
        return info;
    }

    void sendErrorMessage(String message, int code, Handler handler) {
        // Error messages use what = 1 and carry "code" and "message" in the data Bundle rather
        // than in obj.
        Message msg = Message.obtain(handler, 1);
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("message", message);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    void sendProgress(long progress, Handler handler) {
        Message msg = Message.obtain();
        // what = 3 is progress, with the byte count as a Long in obj.
        msg.what = 3;
        msg.obj = progress;
        handler.sendMessage(msg);
    }

    private void sendOnStart(long fileLength, Handler handler) {
        Message msg = Message.obtain();
        // what = 4 is start, with the bytes already downloaded as a Long in obj.
        msg.what = 4;
        msg.obj = fileLength;
        handler.sendMessage(msg);
    }

    private void sendRequest(DownloadRequest request, InputStreamCallback callback) {
        // The tag links the asynchronous call to the key that cancel() passes to Network.cancel.
        request.getHeader().put("tag", request.getKey());
        if (request.getBody() == null) {
            Network.get(request.getUrl(), request.getHeader(), null, callback);
        } else if (request.getBody() instanceof Map) {
            Network.post(request.getUrl(), request.getHeader(), (Map) request.getBody(), callback);
        } else {
            Network.post(request.getUrl(), request.getHeader(), (String) request.getBody(), callback);
        }
    }

    private DownloadResponse sendRequest(DownloadRequest request) {
        // Building the request takes the tag out of the header map, so it is put back each time.
        request.getHeader().put("tag", request.getKey());
        NetworkResponse<InputStream> nr;
        if (request.getBody() == null) {
            nr = Network.get(request.getUrl(), request.getHeader(), null, InputStream.class);
        } else if (request.getBody() instanceof Map) {
            nr = Network.post(request.getUrl(), request.getHeader(), (Map) request.getBody(), InputStream.class, null);
        } else {
            nr = Network.post(request.getUrl(), request.getHeader(), (String) request.getBody(), InputStream.class, null);
        }
        return processNetworkResponse(nr, request);
    }

    DownloadResponse processNetworkResponse(NetworkResponse<InputStream> nr, DownloadRequest request) {
        if (nr.headers != null) {
            MLog.p("Download", nr.headers.toString());
        }
        DownloadResponse response = new DownloadResponse();
        response.setCode(nr.code);
        response.setFileName(getFileName(nr.headers, request.getFileName()));
        response.setSavePath(request.getSavePath());
        // The total length comes from the text after the slash in Content-Range; it stays null
        // when that header is missing.
        response.setFileLength(getFileLength(MapUtils.getValueIgnoreCase(nr.headers, "Content-Range")));
        response.setCheckCode(getCheckCode(nr.headers));
        // The task id is read from the request's own "taskId" header, not from the response.
        response.setTaskId(MapUtils.getString(request.getHeader(), "taskId"));
        response.setUrl(request.getUrl());
        response.setErrorMessage(getErrorMessage(nr.exception));
        return response;
    }

    private String getFileLength(String contentRange) {
        String fileLength = null;
        if (StringUtils.isNotEmptyNorZero(contentRange)) {
            MLog.p("Download", StringUtils.formatWithDefault("contentRange = %s", contentRange));
            // For example, "bytes 0-0/12345" yields "12345".
            fileLength = contentRange.substring(contentRange.indexOf("/") + 1, contentRange.length());
        }
        return fileLength;
    }

    private void saveCheckCode(DownloadRequest request, String checkCode) {
        if (!StringUtils.isEmpty(checkCode)) {
            // Empty codes are not stored, so a cached value always came from an earlier non-empty
            // header.
            SPUtils.put(AppUtils.getContext(), request.getKey(), checkCode);
        }
    }

    private String getCheckCodeFromCache(DownloadRequest request) {
        return SPUtils.getString(AppUtils.getContext(), request.getKey(), null);
    }

    private void removeCheckCode(DownloadRequest request) {
        SPUtils.remove(AppUtils.getContext(), request.getKey());
    }

    protected String getCheckCode(Map<String, String> headers) {
        // Headers are tried in order: EDM-Content-CRC32, then MD5String, then Content-MD5; the
        // first non-empty value wins.
        String checkCode = MapUtils.getValueIgnoreCase(headers, "EDM-Content-CRC32");
        if (StringUtils.isEmpty(checkCode)) {
            checkCode = MapUtils.getValueIgnoreCase(headers, "MD5String");
            if (StringUtils.isEmpty(checkCode)) {
                return MapUtils.getValueIgnoreCase(headers, "Content-MD5");
            }
        }
        return checkCode;
    }

    String getFileName(Map<String, String> headers, String fileName) {
        // A name given in the request always wins over the server's Content-Disposition.
        if (StringUtils.isEmpty(fileName)) {
            return getFileNameFromService(headers);
        }
        return fileName;
    }

    private String getFileNameFromService(Map<String, String> headers) {
        String contentDisposition = MapUtils.getValueIgnoreCase(headers, "Content-Disposition");
        String fileName = contentDisposition;
        if (StringUtils.isNotEmpty(contentDisposition)) {
            // Example: attachment; filename="a%20b.pdf";x=1 decodes to a b.pdf";x=1, the split
            // drops ;x=1 and the quotes are removed, giving a b.pdf; when the pattern fails, the
            // raw header value goes to getBaseName.
            Matcher m = Pattern.compile("attachment;( )?filename=(.+)").matcher(contentDisposition);
            if (m.matches()) {
                try {
                    fileName = URLDecoder.decode(m.group(2), "UTF-8").split(";")[0].replace("\"", "");
                } catch (Exception e) {
                    MLog.p("Download", "checkFileName:" + e);
                }
            }
        }
        fileName = getBaseName(fileName);
        MLog.p("Download", StringUtils.formatWithDefault("getFileNameFromService,fileName is %s", fileName));
        return fileName;
    }

    private String getBaseName(String name) {
        if (name == null) {
            return null;
        }
        // Keeps only the text after the last slash or backslash, so "dir/sub\\f.txt" becomes
        // "f.txt"; "." and ".." give null.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    String getErrorMessage(Throwable throwable) {
        return throwable != null ? throwable.getMessage() : null;
    }

    protected boolean hasDownloaded(DownloadResponse response) {
        File file = FileUtils.newFile(response.getSavePath(), response.getFileName());
        if (file.exists()) {
            String md5Code;
            // With no check code, only a matching length proves the file complete; a mismatching
            // file is deleted.
            if (StringUtils.isEmpty(response.getCheckCode())) {
                if (Long.parseLong(response.getFileLength()) == file.length()) {
                    return true;
                }
                FileUtils.deleteFile(file);
                return false;
            } else {
                // The check code is compared case-insensitively, first with the file's CRC32 and
                // then with its MD5, because the header may carry either; if neither matches, the
                // file is deleted.
                String crc32Code = FileUtils.calculateCrc32(file);
                MLog.p("Download", StringUtils.formatWithDefault("checkCode is %s,crc32 is %s", response.getCheckCode(), crc32Code));
                if (response.getCheckCode().equalsIgnoreCase(crc32Code)) {
                    return true;
                }
                md5Code = FileUtils.getMd5ByFile(file);
                MLog.p("Download", StringUtils.formatWithDefault("checkCode is %s,md5 is %s", response.getCheckCode(), md5Code));
                if (response.getCheckCode().equalsIgnoreCase(md5Code)) {
                    return true;
                }
                FileUtils.deleteFile(file);
                return false;
            }
        }
        return false;
    }

    private List<DownloadRequest> splitRequest(DownloadRequest request, DownloadResponse response) {
        MLog.p("Download", "splitRequest");
        List<DownloadRequest> list = new ArrayList<>();
        RandomAccessFile file = null;
        RandomAccessFile tmp = null;
        FileChannel channel = null;
        try {
            file = new RandomAccessFile(FileUtils.newFile(request.getSavePath(), request.getCacheTempFileName()), "rws");
            long fileLength = Long.parseLong(response.getFileLength());
            // The .tmp gets its full length now, so no range has to grow it while another writes.
            tmp = new RandomAccessFile(FileUtils.newFile(response.getSavePath(), response.getTmpFileName()), "rws");
            tmp.setLength(fileLength);
            // One range per 4194304 bytes, capped at RANGE_COUNTS_MAX and at least one. For a
            // 10485760-byte file with two ranges, eachLength is 5242880, giving 0-5242879 and
            // 5242880-10485760.
            int rangeCount = (int) Math.min(fileLength / 4194304, DownloadConstants.RANGE_COUNTS_MAX);
            if (rangeCount == 0) {
                rangeCount = 1;
            }
            long eachLength = fileLength / rangeCount;
            channel = file.getChannel();
            // The cache file holds one (start, end) pair of longs per range
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, rangeCount * DownloadConstants.EACH_TEMP_SIZE);
            long startPos = 0;
            long totalEndPos;
            for (int i = 0; i < rangeCount; i++) {
                // The last range ends at fileLength itself rather than fileLength - 1, which is
                // why done() and saveRangeFile treat it differently.
                totalEndPos = i == rangeCount - 1 ? fileLength : ((i + 1) * eachLength) - 1;
                list.add(buildRangeRequest(request, startPos, totalEndPos));
                buffer.putLong(startPos);
                buffer.putLong(totalEndPos);
                startPos = totalEndPos + 1;
            }
        } catch (Exception e) {
            MLog.w("Download", "", e);
            deleteTempFile(request);
            list.clear();
        } finally {
            IOUtils.close(channel, file, tmp);
        }
        return list;
    }

    private void saveRangeFile(InputStream is, int index, DownloadRequest request, DownloadResponse response, int rangeCount, DownloadRequest parentRequest, Handler handler) {
        RandomAccessFile tempFile = null;
        FileChannel target = null;
        FileChannel cacheChannel = null;
        int read = 0;
        try {
            long end;
            tempFile = new RandomAccessFile(FileUtils.newFile(response.getSavePath(), response.getTmpFileName()), "rws");
            target = tempFile.getChannel();
            // Inner ranges are inclusive, so their size is end - start + 1; the last range ends at
            // the file length, so its size is end - start. Both ranges in the 10485760-byte
            // example have a size of 5242880.
            if (index == rangeCount - 1) {
                end = request.getEnd() - request.getStart();
            } else {
                end = (request.getEnd() - request.getStart()) + 1;
            }
            MLog.p("Download", StringUtils.formatWithDefault("saveRangeFile：index = %d,start = %d,size = %d", index, request.getStart(), end));
            // The mapping starts at the range's saved start, so a resumed range maps only the
            // bytes it still lacks.
            MappedByteBuffer targetMappedByteBuffer = target.map(FileChannel.MapMode.READ_WRITE, request.getStart(), end);
            cacheChannel = new RandomAccessFile(FileUtils.newFile(request.getSavePath(), request.getCacheTempFileName()), "rws").getChannel();
            MappedByteBuffer cacheMappedByteBuffer = cacheChannel.map(FileChannel.MapMode.READ_WRITE, 0, rangeCount * DownloadConstants.EACH_TEMP_SIZE);
            tempFile.seek(request.getStart());
            byte[] buffer = new byte[DownloadConstants.BUFFER_SIZE];
            int writed = 0;
            while ((read = is.read(buffer)) != -1) {
                // Stopping here keeps the cached start where writing ended, so a later run resumes
                // from that byte.
                if (!parentRequest.isOnGoing()) {
                    MLog.p("Download", StringUtils.formatWithDefault("saveRangeFile：index = %d,writed = %d", index, writed));
                    break;
                }
                targetMappedByteBuffer.put(buffer, 0, read);
                // Advance the cached start position of this range by the bytes just written
                cacheMappedByteBuffer.putLong(index * DownloadConstants.EACH_TEMP_SIZE, cacheMappedByteBuffer.getLong(index * DownloadConstants.EACH_TEMP_SIZE) + read);
                // Each progress message carries the size of this chunk, not a running total.
                sendProgress(read, handler);
                writed += read;
            }
        } catch (Exception e) {
            MLog.w("Download", "", e);
            // The error is reported with code -1, and done() still counts the range as finished
            // through addCount.
            sendErrorMessage(e.getMessage(), -1, handler);
        } finally {
            IOUtils.close(tempFile, target, cacheChannel);
        }
    }

    private List<DownloadRequest> buildRequestsFormCache(DownloadRequest request) {
        MLog.p("Download", "buildRequestsFormCache");
        List<DownloadRequest> requests = new ArrayList<>();
        RandomAccessFile file = null;
        FileChannel channel = null;
        try {
            file = new RandomAccessFile(FileUtils.newFile(request.getSavePath(), request.getCacheTempFileName()), "rws");
            channel = file.getChannel();
            // The mapping has room for one more pair than the maximum range count, so the zero
            // start after the last cached range can always be read.
            MappedByteBuffer cacheMappedByteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, (DownloadConstants.RANGE_COUNTS_MAX + 1) * DownloadConstants.EACH_TEMP_SIZE);
            // With lastEnd at -1, the first range adds its saved start. For saved starts 1000 and
            // 5243380 with a first end of 5242879, the total is 1000 + (5243380 - 5242879 - 1) =
            // 1500.
            long lastEnd = -1;
            // A zero start position past the first range marks the end of the cached ranges; the
            // first range starts at zero until it gets its first bytes
            for (long start = cacheMappedByteBuffer.getLong(); start != 0 || requests.isEmpty(); start = cacheMappedByteBuffer.getLong()) {
                // Adds to writedLength the bytes between the byte after the previous range and this
                // range's saved start. That total is later reported as already downloaded and subtracted
                // from the space needed.
                this.writedLength += start - lastEnd - 1;
                lastEnd = cacheMappedByteBuffer.getLong();
                requests.add(buildRangeRequest(request, start, lastEnd));
            }
        } catch (Exception e) {
            MLog.w("Download", "", e);
        } finally {
            IOUtils.close(channel, file);
        }
        return requests;
    }

    private synchronized void addCount() {
        // Range callbacks may run concurrently, and ++ on a volatile field is not atomic, hence
        // the lock.
        this.finishRangeCount++;
        MLog.p("Download", StringUtils.formatWithDefault("finishRangeCount = %d", this.finishRangeCount));
    }

    boolean isSuccessful(int code) {
        // Any 2xx code counts as success, including 206 Partial Content for range requests.
        return code >= 200 && code < 300;
    }
}
