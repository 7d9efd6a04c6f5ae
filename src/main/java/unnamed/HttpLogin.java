/*
 * Sends HTTP GET requests and returns the reply body. fetch opens the connection with timeouts
 * enabled, sets no-cache headers and reads the whole body through BufferedInput. It throws on a
 * status other than 200 or an empty body, and closes everything in its finally block. login
 * appends URL-encoded credentials to the given URL and checks the reply's prefix. closeQuietly
 * releases each non-null resource on its own.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * Http登录
 */
public final class HttpLogin {
    /**
     * 设置Http Request 
     * 
     * @param con:Connection类
     * @throws IOException
     */
    private static void setRequestHeaders(HttpConnection con)
            throws IOException {
        // 请求方式
        con.setRequestMethod(HttpConnection.GET);

        // These headers ask caches not to store or reuse the reply and ask the server to close the
        // connection after replying.
        con.setRequestProperty("Pragma", "no-cache");
        con.setRequestProperty("Cache-Control", "no-store");
        con.setRequestProperty("Content-Length", "0");
        con.setRequestProperty("Connection", "close");
        // 获取System Locale
        String loc = System.getProperty("microedition.locale");
        if (loc != null) {
            con.setRequestProperty("Content-Language", loc);
        }
        con.setRequestProperty("User-Agent", "J2ME");

    }

    /**
     * 服务器验证
     * @param loginUrl
     * @return
     * @throws Exception
     */
    public static byte[] fetch(String loginUrl) throws Exception {
        HttpConnection httpConn = null;
        byte[] data;
        BufferedInput buffIn = null;
        try {
            // 建立Connection
            httpConn = (HttpConnection) Connector.open(loginUrl, Connector.READ_WRITE, true);
            // 设置Request_Header
            setRequestHeaders(httpConn);
           
            buffIn = new BufferedInput(httpConn.openInputStream());
            int responsecode = httpConn.getResponseCode();
            // A non-200 status throws a plain Exception, which skips the IOException logging, but
            // finally still closes the resources.
            if (responsecode != HttpConnection.HTTP_OK) {
                throw new Exception("responsecode=" + responsecode);
            }
            
            data = StreamUtil.readAllBytes(buffIn);
            // An empty body is treated as a failure, so callers receive either a non-empty array
            // or an exception.
            if (data == null || data.length <= 0) {
                throw new IOException("no data");
            }            
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the BufferedInput returns its pooled buffer and closes the stream before the
            // connection itself is closed.
            closeQuietly(buffIn, null, null, httpConn);
        }
        return data;
    }

    /**
     * 登录
     * 
     * @param loginUrl
     * @param userId
     * @param userPswd
     * @param challenge
     * @return
     * @throws Exception
     */
    public static String login(String loginUrl, String userId, String userPswd,
            String challenge) throws Exception {
        // The parameters are appended straight after loginUrl, so it must already end where a
        // query parameter can begin.
        String url = loginUrl + "username=" + TextUtil.urlEncode(userId) + "&password="
                + TextUtil.urlEncode(userPswd) + "&challenge=" + TextUtil.urlEncode(challenge);
        String retStr = null;
        byte[] data = null;
        if ((data = fetch(url)) != null) {
            retStr = new String(data);
            // A reply starting with t= is returned whole; one starting with ERR becomes the
            // exception message, and anything else becomes the generic login failure.
            if (retStr.startsWith("t=")) {
                return retStr;
            }

            if (retStr.startsWith("ERR")) {
                throw new Exception(retStr);
            }
            throw new Exception(UiStrings.loginFailed);
        }
        return null;
    }

    /**
     * 关闭一切连接，回收资源
     * 
     * @param inputStream
     * @param httpConn
     */
    public static void closeQuietly(InputStream inputStream, OutputStream outputStream,
            SocketConnection servSocket, HttpConnection httpConn) {
        // Each resource is closed in its own try block, so one failing close does not stop the
        // others.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {}
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
        if (servSocket != null) {
            try {
                servSocket.close();
            } catch (Exception e) {
            }
        }
        if (httpConn != null) {
            try {
                httpConn.close();
            } catch (Exception e) {
            }
        }
    }
}
