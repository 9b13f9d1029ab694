/*
 * Loads the map from class name to Delegate that lists which classes and methods to monitor,
 * parsed from two XML files with the Android pull parser. getCountConfigMap builds the map on
 * first use: init reads the assets/ path first and the plain file name second, each from the class
 * loader or, failing that, from the file system. It merges the two so that, for the same class,
 * the second file's entry replaces the first. Within a file, a count element takes the class of
 * its enclosing monitor element as its aspect and collects the text of each method element inside
 * it.
 */
package com.ai.ipu.count.config;

import android.util.Xml;

import com.ai.ipu.count.proxy.Delegate;
import com.ai.ipu.count.util.IpuCountConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Count配置文件解析，读取需要埋点监控的类和方法
 */
public class IpuCountConfig {

    private static String DEFAULT_CONFIG_FILE = "count-config.xml";

    private static String DEFINE_CONFIG_FILE = "assets/count-config.xml";

    private static String TAG_MONITOR = "monitor";
    private static String TAG_COUNT = "count";
	private static String TAG_METHOD = "method";

    private static String ATTR_CLASS = "class";

    private static Map<String, Delegate> countConfigMap = null;

    private static void init() throws Exception {
        // Filled locally and kept only once both files have loaded, so if a load throws, the next
        // getCountConfigMap call runs init again.
        Map<String, Delegate> configMap = new HashMap<>();
        InputStream inputStream = null;
        Map<String, Delegate> defineCountConfigMap = null;
        try {
            inputStream = IpuCountConfig.class.getClassLoader().getResourceAsStream(
                    DEFINE_CONFIG_FILE);
            // Falls back to a path relative to the process working directory; if that file is
            // missing too, FileInputStream throws and init ends without setting the map.
            inputStream = inputStream == null ? new FileInputStream(new File(DEFINE_CONFIG_FILE)) : inputStream;
            defineCountConfigMap = loadConfig(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        if (defineCountConfigMap != null) {
            configMap.putAll(defineCountConfigMap);
        }

        Map<String, Delegate> defaultCountConfigMap = null;
        try {
            inputStream = IpuCountConfig.class.getClassLoader().getResourceAsStream(
                    DEFAULT_CONFIG_FILE);
            inputStream = inputStream == null ? new FileInputStream(new File(DEFAULT_CONFIG_FILE)) : inputStream;
            defaultCountConfigMap = loadConfig(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        if (defaultCountConfigMap != null) {
            // Merged second, so a class listed in both files keeps the Delegate from
            // count-config.xml.
            configMap.putAll(defaultCountConfigMap);
        }
        countConfigMap = configMap;
        System.out.println("====" + countConfigMap);
    }

    /**
     * xml 配置转换成对象
     *
     * @param inputStream
     * @return
     * @throws Exception
     */
    private static Map<String, Delegate> loadConfig(InputStream inputStream) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        Map<String, Delegate> configMap = null;
        parser.setInput(inputStream, IpuCountConstant.UTF_8);
        int eventType = parser.getEventType();
        Delegate mDelegate = null;
        String aspectName = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The document start is the first event the parser reports, so later events
                    // never see a null map.
                    configMap = new HashMap<>();
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (TAG_MONITOR.equals(tagName)) {
                        // Kept until the matching monitor end tag and used as the aspect of each
                        // count element inside it.
                        aspectName = parser.getAttributeValue(null, ATTR_CLASS);
                    } else if (TAG_COUNT.equals(tagName)) {
                        String className = parser.getAttributeValue(null, ATTR_CLASS);
                        // Only classes whose count element has already closed in this file are
                        // checked; a class repeated across the two files is settled by putAll
                        // instead.
                        if (configMap.get(className) != null) {
                            throw new XmlPullParserException("Can't define multiple class : \"" + className + "\" in count-config.xml");
                        }
                        mDelegate = new Delegate(className, aspectName);
                    }else if (TAG_METHOD.equals(tagName) && (mDelegate != null)) {
						// Moves onto the element's text, so getText returns the method name as
						// written, including any surrounding whitespace; the loop's own next call
						// then reaches the method end tag.
						parser.next();
                        String methodName = parser.getText();
                        mDelegate.addMethod(methodName);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String endTag = parser.getName();
                    if (TAG_MONITOR.equals(endTag) &&  (aspectName != null)) {
                        aspectName = null;
                    } else if (TAG_COUNT.equals(endTag) && (mDelegate != null)) {
                        // A Delegate enters the map only when its count element closes, keyed by
                        // its class name, so method tags outside any count element are never
                        // recorded.
                        configMap.put(mDelegate.getClassName(), mDelegate);
                        mDelegate = null;
                    }
                default:
                    break;
            }
            eventType = parser.next();
        }
        return configMap;
    }

    /**
     * @return
     * @throws Exception
     * @Description: 获取count配置信息
     */
    public static Map<String, Delegate> getCountConfigMap() throws Exception {
        // The first call does all the file reading and parsing; later calls return the same map
        // instance.
        if (countConfigMap == null) {
            init();
        }
        return countConfigMap;
    }

}
