/*
 * Stateless helpers for local disk storage: an MD5 hex digest that serves as the default stored
 * name, the resource pattern for a served directory, and a best-effort local IPv4 address for
 * building default browse URLs.
 */
package cn.veltavel.cat.file.sdk.core.local;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

/**
 * 本地存储工具类
 */
public class LocalDirverUtil {

    private static final Logger log = LoggerFactory.getLogger(LocalDirverUtil.class);

    /**
     * MD5 加密，作为默认的存储文件名
     *
     * @param str 原文
     * @return 32 位小写十六进制
     */
    public static String encrypt2MD5(String str) {
        // Hashes the UTF-8 bytes, so the same name always gives the same 32-character name; a null
        // argument throws NullPointerException.
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 文件访问的资源映射路径
     *
     * @param contextPath 上下文路径，如 /files
     * @return 映射路径，如 /files/**
     */
    public static String contextPath(String contextPath) {
        return (contextPath.endsWith("/") ? contextPath : contextPath + "/") + "**";
    }

    /**
     * 本机非回环地址，用于默认的访问地址
     *
     * @return IPv4 地址，找不到时为本机名解析的地址
     */
    public static String getRealIp() {
        try {
            // Returns the first non-loopback address whose raw form is 4 bytes (IPv4), in the
            // order the platform lists interfaces and addresses; when several qualify, that order
            // decides which one wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
            // No IPv4 address was found, so this falls back to the address that the host name
            // resolves to, which may itself be loopback or IPv6.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException e) {
            log.error("获取本机地址失败", e);
            // On a lookup failure the error is logged and the loopback address is returned, so
            // callers always get a string.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
