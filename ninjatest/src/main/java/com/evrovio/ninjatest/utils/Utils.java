package com.evrovio.ninjatest.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{

  public static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  /**
   * HH counts hours 0 to 23, so folder names sort as text in time order. Minutes are the finest
   * unit, so two runs in the same minute share a folder.
   */
  public static DateFormat datedFolderFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

  /**
   * DOTALL lets the body span lines, and the letter classes make the tag case-insensitive. The
   * whole input must match.
   */
  private static Pattern htmlBodyPattern = Pattern.compile(
      ".*<[bB][oO][dD][yY][^>]*>(.*)</[bB][oO][dD][yY].*>.*",
      Pattern.DOTALL);

  /**
   * @param commaList A string of comma-separated phrases: "hello! do not, leave me out, please"
   * @return ArrayList of strings ["hello! do not", "leave me out", "please"]
   */
  public static ArrayList<String> commaListToArrayList(String commaList)
  {
    // StringTokenizer drops empty tokens, but trimming happens afterwards. So "a,,b" gives [a, b],
    // while "a, ,b" gives [a, "", b].
    StringTokenizer tokenizer = new StringTokenizer(commaList, ",");
    ArrayList<String> arrayList = new ArrayList<String>();
    while (tokenizer.hasMoreTokens()) {
      arrayList.add(tokenizer.nextToken().trim());
    }
    return arrayList;
  }
  
  public static String[] commaListToStringArray(String commaList)
  {
    return commaListToArrayList(commaList).toArray(new String[0]);
  }
  
  public static String getDateString()
  {
    Calendar cal = Calendar.getInstance();
    return dateFormat.format(cal.getTime());
  }
  
  public static String getHostNameString()
  {
    InetAddress localMachine;
    try {
      localMachine = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      return "Host name unknown";
    }
    return localMachine.getHostName();
  }

  public static String maskPw(String unpwStr)
  {
    return unpwStr.replaceAll("/.*", "/***").replaceFirst("\\d{2}", "***");
  }

  public static String getDatedFolder(Date date)
  {
    return datedFolderFormat.format(date);
  }

  /**
   * Expects dateFormat's pattern, as produced by getDateString. Seconds are dropped, and an
   * unparseable string yields null.
   */
  public static String getDatedFolder(String dateString)
  {
    try {
      return getDatedFolder(dateFormat.parse(dateString));
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }
  }


  /**
   * Copies a binary file
   * @param strSourceFile path of the file to copy
   * @param strDestinationFile path of the copy
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static void copyBinaryFile(String strSourceFile, String strDestinationFile)
      throws FileNotFoundException, IOException
  {
    try (FileInputStream fin = new FileInputStream(strSourceFile);
        FileOutputStream fout = new FileOutputStream(strDestinationFile)) {
      // Copies in 1 KB chunks; the destination is created or overwritten.
      byte[] b = new byte[1024];
      int noOfBytes = 0;
      while ((noOfBytes = fin.read(b)) != -1) {
        fout.write(b, 0, noOfBytes);
      }
    }
  }

  public static String newline()
  {
    return System.getProperty("line.separator");
  }
  
  public static String fileSeparator()
  {
    return System.getProperty("file.separator");
  }
  
  public static String endPath(String path)
  {
    // null gives "", an empty path stays empty, and a path already ending in '/' or '\' is kept.
    // Otherwise the platform separator is added, so with '/' "out" gives "out/".
    return (path == null ? "" :
      (path.length() == 0 || path.endsWith("/") || path.endsWith("\\") ? path :
          path + fileSeparator()));
  }

  public static String getPath(String... sections)
  {
    // Each section gets a trailing separator: with '/', getPath("out", "app") gives "out/app/".
    // Null or empty sections add nothing.
    StringBuilder path = new StringBuilder();
    for (String section : sections) {
      path.append(endPath(section)); 
    }
    return path.toString();
  }
  
  /**
   * Gets the content of the <body> element
   * @param html A complete HTML document
   * @return The content of the element, or the input if no body element matches
   */
  public static String getHtmlBodyContent(String html)
  {
    Matcher m = htmlBodyPattern.matcher(html);
    if (m.matches()) {
      return m.group(1);
    } else {
      return html;
    }
  }
}
