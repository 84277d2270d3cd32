/*
 * Fetches a playlist into a private app file, reading it in the account's charset and writing it
 * as UTF-8. load() checks the account, picks the charset and calls downloadToFile(), turning any
 * exception into false. The source can be an existing local file path, an FTP URL, or any other
 * URL. HTTP connections follow 301/302 redirects by hand. Progress in percent goes to the listener
 * for each 1024-char block. The user agent regex patterns are compiled once and kept on the
 * instance for later downloads.
 */
package com.valsano.perfectplayer.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.PlaylistUpdater;
import com.valsano.perfectplayer.util.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class StreamDownloader {
    
    private static final String TAG = "f";

    private PlaylistUpdater progressListener = null;
    
    private Pattern userAgentQuotedPattern = null;
    private Pattern userAgentPattern = null;
    
    public StreamDownloader(PlaylistUpdater progressListener) {
        this.progressListener = progressListener;
    }
    
    /**
     * Opens either a URLConnection (local file, HTTP and other schemes) or an FTP stream, then
     * copies chars until end of stream. Any failure is thrown as an IOException to load().
     */
    private void downloadToFile(String outputFile, String url, String charsetName) throws IOException {
        URLConnection con = null;
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        org.apache.commons.net.ftp.FTPClient ftp = null;
        long contentLength = 0L;
        
        try {
            String newUrl = url;
            File file = new File(url);
              
            // A path naming an existing file is read through a file: URL, with no option parsing
            // and no redirects.
            if (file.isFile()) {
                con = file.toURI().toURL().openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
            } else {
                boolean redirect;
                int redirects = 0;
                String userAgent = null;
                // Repeats only after a 301/302 response. It leaves by break with con still open,
                // or, on the FTP path, falls through with con null and reader set.
                do {
                    redirect = false;

                    // Options such as the user agent may follow the URL after '|'
                    if (userAgent == null && newUrl.contains("|")) {
                        // Options are parsed only on the first pass, because userAgent becomes ""
                        // below. A redirect target is therefore never searched for '|'.
                        if (userAgentQuotedPattern == null) {
                            userAgentQuotedPattern = Pattern.compile("user-agent\\s*=\\s*\".+?\"", Pattern.CASE_INSENSITIVE);
                        }
                        
                        if (userAgentPattern == null) {
                            userAgentPattern = Pattern.compile("user-agent\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
                        }

                        // The quoted form is tried first so that a value containing spaces is kept
                        // whole. The unquoted form stops at a quote, whitespace or comma. The URL
                        // is then cut at its first '|' and trimmed.
                        userAgent = FileDownloader.findMatch(newUrl, userAgentQuotedPattern);
                        
                        if (userAgent == null) {
                            userAgent = FileDownloader.findMatch(newUrl, userAgentPattern);
                        }

                        newUrl = newUrl.substring(0, newUrl.indexOf("|")).trim();
                    }
                    
                    if (userAgent == null) {
                        userAgent = "";
                    }
                    
                    URL parsedUrl = new URL(newUrl);
                    String userInfo;
                    
                    if ("ftp".equalsIgnoreCase(parsedUrl.getProtocol())) {
                        ftp = new org.apache.commons.net.ftp.FTPClient();
                        ftp.setConnectTimeout(8000);
                        ftp.setDefaultTimeout(8000);
                        
                        int port = parsedUrl.getPort();
                        
                        // URL.getPort() returns -1 when the URL gives no port, so the standard FTP
                        // port is used.
                        if (port <= 0) {
                            port = 21;
                        }
                        
                        ftp.connect(parsedUrl.getHost(), port);
                        
                        // The reply after connecting must be a positive completion, or the
                        // connection is closed and the download fails.
                        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                            ftp.disconnect();
                            throw new IOException("FTP connection failed: " + ftp.getReplyString());
                        }
                        
                        userInfo = parsedUrl.getUserInfo();
                        String user = null;
                        String pwd = null;
                        
                        // User info is split at the first ':'. For example, "bob:secret" gives
                        // user bob with password secret, while "bob" and "bob:" give user bob with
                        // a null password. No user info means anonymous login.
                        if (!TextUtils.isEmpty(userInfo)) {
                            int index = userInfo.indexOf(":");
                            
                            if (index > 0) {
                                user = userInfo.substring(0, index);
                                
                                if (index + 1 < userInfo.length()) {
                                    pwd = userInfo.substring(index + 1);
                                }
                            } else {
                                user = userInfo;
                            }
                        } 
                        
                        if (user == null) {
                            user = "anonymous";
                        }
                        
                        if (!ftp.login(user, pwd)) {
                            throw new IOException("FTP login failed: " + ftp.getReplyString());
                        }
                        
                        // Binary mode passes the bytes through unchanged, so only the
                        // InputStreamReader decodes them with the chosen charset.
                        ftp.enterLocalPassiveMode();
                        ftp.setFileType(FTP.BINARY_FILE_TYPE);

                        org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles(parsedUrl.getPath());
                        
                        // A size is taken only when the listing is exactly one regular file.
                        // Otherwise contentLength stays 0 and the 1 MB default below applies.
                        if (files.length == 1 && files[0].isFile()) {
                            contentLength = files[0].getSize();
                        }

                        InputStream inputStream = ftp.retrieveFileStream(parsedUrl.getPath());
                        
                        if (inputStream == null) {
                            throw new IOException("Retrieve FTP stream failed: " + ftp.getReplyString());
                        }
                        
                        reader = new InputStreamReader(inputStream, charsetName);
                    } else {
                        con = parsedUrl.openConnection();
                        userInfo = parsedUrl.getUserInfo();
                        
                        // Basic auth is sent only when the user info contains a password
                        // separator. NO_WRAP keeps the Base64 text on one line, as a header value
                        // needs.
                        if (userInfo != null && userInfo.contains(":")) {
                            con.setRequestProperty("Authorization", "Basic "+ new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
                        }

                        con.setConnectTimeout(8000);
                        con.setReadTimeout(8000);
                        boolean done = true;
                        
                        if (con instanceof HttpURLConnection) {
                            HttpURLConnection httpConnection = (HttpURLConnection)con;
                            int responseCode;
                            
                            // Redirects are followed manually
                            httpConnection.setInstanceFollowRedirects(false);
                            
                            if (!TextUtils.isEmpty(userAgent)) {
                                con.setRequestProperty("User-Agent", userAgent);
                            }
                            
                            // Any failure becomes -1, which counts as done. The real error then
                            // surfaces when getInputStream() is called below.
                            try {
                                responseCode = httpConnection.getResponseCode();
                            } catch (Exception e) {
                                responseCode = -1;
                            }
                            
                            switch (responseCode) {
                            case HttpURLConnection.HTTP_MOVED_PERM:
                            case HttpURLConnection.HTTP_MOVED_TEMP:
                                // The Location header is resolved against the current URL, so a
                                // relative target such as "/list.m3u" keeps the same host. Twenty
                                // redirects are allowed, and the 21st throws.
                                newUrl = new URL(new URL(newUrl), con.getHeaderField("Location")).toExternalForm();
                                httpConnection.disconnect();
                                if (++redirects > 20) {
                                    throw new IOException("Too many redirects");
                                }
                                redirect = true;
                                done = false;
                            }
                        }
                        
                        if (done) {
                            break;
                        }
                    }
                    
                    con = null;
                } while (redirect);
            }
        
            // con is null here only on the FTP path, where reader and contentLength were already
            // set.
            if (con != null) {
                contentLength = con.getContentLength();
                reader = new InputStreamReader(con.getInputStream(), charsetName);
            }
            
            // Unknown length: assume 1 MB for progress reporting
            if (contentLength <= 0) {
                contentLength = 1024 * 1024;
            }
            
            // The name is relative to the app's private files directory, and MODE_PRIVATE replaces
            // any earlier content.
            writer = new OutputStreamWriter(MainActivity.appContext.openFileOutput(outputFile, Context.MODE_PRIVATE), "UTF8");
            
            long downloadSize = 0;
            int blockSize = 1024;
            char[] buffer = new char[blockSize];
            
            while (true) {
                int bytes = reader.read(buffer, 0, blockSize);
                
                if (bytes == -1) {
                    break;
                }
                
                writer.write(buffer, 0, bytes);
                downloadSize += bytes;

                // downloadSize counts decoded chars while contentLength counts bytes. For example,
                // 1024 chars from a 4096-byte source report 25.
                FileDownloader.publishProgress(downloadSize * 100f / contentLength, true, progressListener);
            }
        } finally {
            // For FTP, the reader is closed and the session logged out only while the client is
            // still connected. The writer is closed in every case.
            if (ftp != null) {
                if (ftp.isConnected()) {
                    if (reader != null) {
                        reader.close();
                    }
                    ftp.logout();
                    ftp.disconnect();
                }
            } else if (reader != null) {
                reader.close();
            }
            
            if (writer != null) {
                writer.close();
            }
        }

        // Reached only when the copy finishes without an exception, so 100% is reported only on
        // success.
        FileDownloader.publishProgress(100F, true, progressListener);
    }

    /**
     * Returns true only when the whole download finished. It writes to account.getFileName(false),
     * the same name XspfParser reads. A blank encoding falls back to UTF8, and the URL is trimmed
     * before use.
     */
    public boolean load(Account account) {
        if (account == null || TextUtils.isEmpty(account.url)) {
            Log.e(TAG, "Empty URL");
            return false;
        }

        try {
            String charset = "UTF8";

            if (account.encoding != null && account.encoding.length() != 0) {
                charset = account.encoding.trim();
            }

            downloadToFile(account.getFileName(false), account.url.trim(),
                           charset);
            return true;
        } catch (MalformedURLException e) {
            Log.e(TAG, "Bad URL", e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage(), e);
            return false;
        }
    }
}
