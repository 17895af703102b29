/*
 * Supplies three hard-coded lookup tables as nested java.util.Vector rows of strings: one
 * describing document types, one describing special folders, and one listing desktop shortcuts.
 * Each static method builds a brand-new outer Vector on every call, fills it with fixed-width
 * inner rows in insertion order, and returns it, so no state is shared and no call order is
 * needed. Missing values are stored as the four-character text "null" rather than a Java null, so
 * callers testing a field must compare against that text. The folder table and the shortcut table
 * use the same folder URIs and icon paths, so keeping them in step means editing both.
 */
package com.qualerel.android.generated;

import java.util.Vector;

/**
 * Holds only static factory methods and no fields; nothing is cached between calls, so changing a
 * returned table cannot affect what a later call returns.
 */
public class SettingsVariabels {

    /**
     * Returns one six-element row per document type, laid out by position as display name, MIME
     * type, root element name, namespace URI, icon path and description (indexes 0 to 5). The
     * inner Vectors are raw, so callers get Objects back and must cast each element to String.
     * Each row must keep exactly six entries in this order, because position alone identifies a
     * column. Many rows share the MIME type text/xml and differ only in the root element and
     * namespace columns.
     */
    public static Vector<Vector> returnTypesStatements() {

        // Built fresh on each call, so the caller owns the result and may modify it.
        Vector<Vector> mainVec = new Vector<Vector>();

        // Worked example of the column layout: for this row get(0) is "Profile", get(1) is
        // "text/xml", get(2) is the root element "profile", get(3) its namespace URI, get(4) the
        // icon path and get(5) the description text.
        Vector vec2 = new Vector();
        vec2.add("Profile");
        vec2.add("text/xml");
        vec2.add("profile");
        vec2.add("http://qualerel.com/profile/1.0");
        vec2.add("gui/icons/32x32/rss2.png");
        vec2.add("cloudme member profile document");
        mainVec.add(vec2);
        // Root element is the text "null" while a namespace URI is present, so besides the MIME
        // type only the namespace column identifies this row. Its icon lives under icons/network
        // rather than gui/icons; both icon roots are used throughout the table.
        Vector vec3 = new Vector();
        vec3.add("Mail");
        vec3.add("application/x-mime+xml");
        // The literal string "null", not a Java null; a check such as value == null is never true
        // for it.
        vec3.add("null");
        vec3.add("urn:x-i-o-s:xmime");
        vec3.add("icons/network/32x32/mail2.png");
        vec3.add("Mail Message");
        mainVec.add(vec3);
        // Shares the root name "friend" with the activity friend row further down; this one stores
        // "null" as the namespace while that one has a namespace URI, so the namespace column is
        // what separates them.
        Vector vec4 = new Vector();
        vec4.add("Friend");
        vec4.add("text/xml");
        vec4.add("friend");
        vec4.add("null");
        vec4.add("gui/icons/32x32/avatar.png");
        vec4.add("Profile/Chat Shortcut");
        mainVec.add(vec4);
        Vector vec7 = new Vector();
        vec7.add("Task List");
        vec7.add("text/xml");
        vec7.add("todolist");
        vec7.add("http://www.qualerel.com/todolist/1.0");
        vec7.add("gui/icons/32x32/todo.png");
        vec7.add("List that display created tasks");
        mainVec.add(vec7);
        Vector vec8 = new Vector();
        vec8.add("Task");
        vec8.add("text/xml");
        vec8.add("vtodo");
        vec8.add("http://qualerel.com/todo/1.0");
        vec8.add("gui/icons/32x32/task.png");
        vec8.add("Task");
        mainVec.add(vec8);
        Vector vec9 = new Vector();
        vec9.add("News Item");
        vec9.add("text/xml");
        vec9.add("news");
        vec9.add("http://qualerel.com/news/1.0");
        vec9.add("gui/icons/32x32/rss2.png");
        vec9.add("RSS Feed Item");
        mainVec.add(vec9);
        // Stores "null" in both the namespace and the icon column, so reading index 4 here yields
        // the text "null" instead of a path. The root is kept with its prefix as atom:feed; the
        // folder row further down uses the same root but MIME text/xml instead of application/xml.
        Vector vec3_14 = new Vector();
        vec3_14.add("Folder Shortcut");
        vec3_14.add("application/xml");
        vec3_14.add("atom:feed");
        vec3_14.add("null");
        vec3_14.add("null");
        vec3_14.add("Folder Shortcut");
        mainVec.add(vec3_14);
        // Contact card and appointment rows name only a root element (vcard, vevent) and leave the
        // namespace as "null".
        Vector vec3_15 = new Vector();
        vec3_15.add("V Card");
        vec3_15.add("text/xml");
        vec3_15.add("vcard");
        vec3_15.add("null");
        vec3_15.add("icons/network/32x32/id_card.png");
        vec3_15.add("Contact Card");
        mainVec.add(vec3_15);
        Vector vec3_16 = new Vector();
        vec3_16.add("Appointment");
        vec3_16.add("text/xml");
        vec3_16.add("vevent");
        vec3_16.add("null");
        vec3_16.add("icons/business/32x32/date-time.png");
        vec3_16.add("Calendar Appointment");
        mainVec.add(vec3_16);
        // Group description row has both a root element and a namespace URI, and reuses the
        // generic XML document icon.
        Vector vec3_17 = new Vector();
        vec3_17.add("Group Document");
        vec3_17.add("text/xml");
        vec3_17.add("groupDescription");
        vec3_17.add("http://qualerel.com/profiles/group/1.0");
        vec3_17.add("gui/icons/32x32/document_xml.png");
        vec3_17.add("Group Description");
        mainVec.add(vec3_17);

        // The shortcut row and the image shortcut row after it share MIME type and icon; the image
        // variant has "null" as its root and differs by its namespace.
        Vector vec20 = new Vector();
        vec20.add("Shortcut");
        vec20.add("text/xml");
        vec20.add("shortcut");
        vec20.add("http://qualerel.com/shortcut/1.0");
        vec20.add("gui/icons/32x32/shortcut.png");
        vec20.add("Shortcut");
        mainVec.add(vec20);

        Vector vec21 = new Vector();
        vec21.add("Image Shortcut");
        vec21.add("text/xml");
        vec21.add("null");
        vec21.add("http://qualerel.com/shortcut/image/1.0");
        vec21.add("gui/icons/32x32/shortcut.png");
        vec21.add("Image Shortcut");
        mainVec.add(vec21);

        // Movie and note rows follow the same pattern: "null" root, identified by namespace. The
        // movie icon here is reused by every video row further down.
        Vector vec22 = new Vector();
        vec22.add("Movie");
        vec22.add("text/xml");
        vec22.add("null");
        vec22.add("http://qualerel.com/movie/1.0");
        vec22.add("gui/icons/32x32/movie.png");
        vec22.add("Movie");
        mainVec.add(vec22);

        Vector vec23 = new Vector();
        vec23.add("Note");
        vec23.add("text/xml");
        vec23.add("null");
        vec23.add("http://qualerel.com/note/1.0");
        vec23.add("icons/business/32x32/note.png");
        vec23.add("Note");
        mainVec.add(vec23);


        // First of the plain file rows, where both root and namespace are "null" and the MIME type
        // is the only identifying value. This is the only text/xml row with neither a root nor a
        // namespace.
        Vector vec5 = new Vector();
        vec5.add("XML Document");
        vec5.add("text/xml");
        vec5.add("null");
        vec5.add("null");
        vec5.add("gui/icons/32x32/document_xml.png");
        vec5.add("XML Document");
        mainVec.add(vec5);
        Vector vec6 = new Vector();
        vec6.add("Text Document");
        vec6.add("text/plain");
        vec6.add("null");
        vec6.add("null");
        vec6.add("gui/icons/32x32/document_txt.png");
        vec6.add("Text Document");
        mainVec.add(vec6);
        // Stylesheet and PDF rows use their standard MIME types with no root or namespace.
        Vector vec13 = new Vector();
        vec13.add("CSS Document");
        vec13.add("text/css");
        vec13.add("null");
        vec13.add("null");
        vec13.add("gui/icons/32x32/document_css.png");
        vec13.add("CSS Document");
        mainVec.add(vec13);
        Vector vec15 = new Vector();
        vec15.add("PDF Document");
        vec15.add("application/pdf");
        vec15.add("null");
        vec15.add("null");
        vec15.add("gui/icons/32x32/document_pdf.png");
        vec15.add("Adobe PDF");
        mainVec.add(vec15);
        // The openxmlformats spreadsheet format and the older binary spreadsheet format get
        // separate rows with different MIME types but the same icon.
        Vector vec16 = new Vector();
        vec16.add("Microsoft Excel Spreadsheet");
        vec16.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        vec16.add("null");
        vec16.add("null");
        vec16.add("gui/icons/32x32/document_xls.png");
        vec16.add("Microsoft Excel Spreadsheet");
        mainVec.add(vec16);
        // Older binary spreadsheet MIME type; a further spelling with the same name and icon is
        // added in the alias block near the end.
        Vector vec16sub = new Vector();
        vec16sub.add("Microsoft Excel 97-2003 Spreadsheet");
        vec16sub.add("application/vnd.ms-excel");
        vec16sub.add("null");
        vec16sub.add("null");
        vec16sub.add("gui/icons/32x32/document_xls.png");
        vec16sub.add("Microsoft Excel 97-2003 Spreadsheet");
        mainVec.add(vec16sub);
        // Presentation slides follow the same split: one row for the openxmlformats type and one
        // for the older binary type, both with the same icon.
        Vector vec17 = new Vector();
        vec17.add("Microsoft Powerpoint Presentation");
        vec17.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        vec17.add("null");
        vec17.add("null");
        vec17.add("gui/icons/32x32/document_ppt.png");
        vec17.add("Microsoft Powerpoint Presentation");
        mainVec.add(vec17);
        Vector vec17sub = new Vector();
        vec17sub.add("Microsoft Powerpoint 97-2003 Presentation");
        vec17sub.add("application/vnd.ms-powerpoint");
        vec17sub.add("null");
        vec17sub.add("null");
        vec17sub.add("gui/icons/32x32/document_ppt.png");
        vec17sub.add("Microsoft Powerpoint 97-2003 Presentation");
        mainVec.add(vec17sub);
        // Flash file row, identified only by its MIME type.
        Vector vec3_511 = new Vector();
        vec3_511.add("Shockwave Flash");
        vec3_511.add("application/x-shockwave-flash");
        vec3_511.add("null");
        vec3_511.add("null");
        vec3_511.add("icons/applications/32x32/flash.png");
        vec3_511.add("Flash File");
        mainVec.add(vec3_511);
        // HTML file row, identified only by text/html.
        Vector vec3_520 = new Vector();
        vec3_520.add("HTML Document");
        vec3_520.add("text/html");
        vec3_520.add("null");
        vec3_520.add("null");
        vec3_520.add("gui/icons/32x32/document_html.png");
        vec3_520.add("HTML File");
        mainVec.add(vec3_520);
        Vector vec3_521 = new Vector();
        // As with atom:feed, the root is stored together with its prefix (xsl:stylesheet) and the
        // namespace column is "null".
        vec3_521.add("XSL Stylesheet");
        vec3_521.add("text/xml");
        vec3_521.add("xsl:stylesheet");
        vec3_521.add("null");
        vec3_521.add("gui/icons/32x32/document_xsl.png");
        vec3_521.add("XSL Stylesheet");
        mainVec.add(vec3_521);
        // Word processing documents also come as a pair: the older binary type here and the
        // openxmlformats type next, sharing one icon.
        Vector vec17subSub = new Vector();
        vec17subSub.add("Microsoft Word 97-2003 Document");
        vec17subSub.add("application/msword");
        vec17subSub.add("null");
        vec17subSub.add("null");
        vec17subSub.add("gui/icons/32x32/document_doc.png");
        vec17subSub.add("Microsoft Word 1997-2003 Document");
        mainVec.add(vec17subSub);
        Vector vec17subSubsub = new Vector();
        vec17subSubsub.add("Microsoft Word Document");
        vec17subSubsub.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        vec17subSubsub.add("null");
        vec17subSubsub.add("null");
        vec17subSubsub.add("gui/icons/32x32/document_doc.png");
        vec17subSubsub.add("Microsoft Word Document");
        mainVec.add(vec17subSubsub);
        // Entry for application/octet-stream, the generic binary MIME type, paired with a plain
        // document icon.
        Vector vec17subSubsubsub = new Vector();
        vec17subSubsubsub.add("Unknown File");
        vec17subSubsubsub.add("application/octet-stream");
        vec17subSubsubsub.add("null");
        vec17subSubsubsub.add("null");
        vec17subSubsubsub.add("icons/applications/32x32/document_plain.png");
        vec17subSubsubsub.add("Unknown Downloadable File");
        mainVec.add(vec17subSubsubsub);
        // Zip row; a second zip MIME spelling with the same name and icon appears in the alias
        // block.
        Vector vec3_8 = new Vector();
        vec3_8.add("Zip Archive");
        vec3_8.add("application/zip");
        vec3_8.add("null");
        vec3_8.add("null");
        vec3_8.add("icons/objects/32x32/box.png");
        vec3_8.add("Zip Archive");
        mainVec.add(vec3_8);
        // Application package, development project, process and view rows all use text/xml with
        // both a root element and a namespace URI.
        Vector extraVec1 = new Vector();
        extraVec1.add("Application");
        extraVec1.add("text/xml");
        extraVec1.add("application");
        extraVec1.add("http://qualerel.com/package/1.0");
        extraVec1.add("gui/icons/32x32/applicationpackage2.png");
        extraVec1.add("Application (Package)");
        mainVec.add(extraVec1);

        Vector extraVec2 = new Vector();
        extraVec2.add("Development Project");
        extraVec2.add("text/xml");
        extraVec2.add("development");
        extraVec2.add("http://qualerel.com/development/1.0");
        extraVec2.add("icons/development/32x32/war.png");
        extraVec2.add("Development (Project)");
        mainVec.add(extraVec2);

        Vector extraVec3 = new Vector();
        extraVec3.add("Process");
        extraVec3.add("text/xml");
        extraVec3.add("process");
        extraVec3.add("http://qualerel.com/process/1.0");
        extraVec3.add("icons/development/32x32/branch_element.png");
        extraVec3.add("Process (Application Controller)");
        mainVec.add(extraVec3);

        Vector extraVec4 = new Vector();
        extraVec4.add("View");
        extraVec4.add("text/xml");
        extraVec4.add("view");
        extraVec4.add("http://qualerel.com/view/1.0");
        extraVec4.add("icons/development/32x32/components.png");
        extraVec4.add("View (User Interface)");
        mainVec.add(extraVec4);


        // Corporate Performance Management

        Vector scorecardVec = new Vector();
        scorecardVec.add("Scorecard");
        scorecardVec.add("text/xml");
        scorecardVec.add("scorecard");
        scorecardVec.add("null");
        scorecardVec.add("gui/icons/32x32/balancedscorecard.png");
        scorecardVec.add("Balanced Scorecard");
        mainVec.add(scorecardVec);

        Vector chartVec = new Vector();
        chartVec.add("Chart Document");
        chartVec.add("text/xml");
        chartVec.add("chart");
        chartVec.add("null");
        chartVec.add("icons/business/32x32/column-chart.png");
        chartVec.add("Chart Document");
        mainVec.add(chartVec);


        // Images

        Vector vec10 = new Vector();
        vec10.add("Adobe Photoshop");
        vec10.add("image/x-photoshop");
        vec10.add("null");
        vec10.add("null");
        vec10.add("gui/icons/32x32/image_psd.png");
        vec10.add("Adobe Photoshop Image");
        mainVec.add(vec10);
        Vector vec14 = new Vector();
        vec14.add("BMP Image");
        vec14.add("image/bmp");
        vec14.add("null");
        vec14.add("null");
        vec14.add("icons/applications/32x32/photo_scenery.png");
        vec14.add("Bitmap Image");
        mainVec.add(vec14);
        Vector vec19 = new Vector();
        vec19.add("JPEG Image");
        vec19.add("image/jpeg");
        vec19.add("null");
        vec19.add("null");
        vec19.add("gui/icons/32x32/image_jpg.png");
        vec19.add("JPEG Image");
        mainVec.add(vec19);
        Vector vec3_500 = new Vector();
        vec3_500.add("PNG Image");
        vec3_500.add("image/png");
        vec3_500.add("null");
        vec3_500.add("null");
        vec3_500.add("gui/icons/32x32/image_png.png");
        vec3_500.add("PNG Image");
        mainVec.add(vec3_500);
        Vector vec3_501 = new Vector();
        vec3_501.add("GIF Image");
        vec3_501.add("image/gif");
        vec3_501.add("null");
        vec3_501.add("null");
        vec3_501.add("gui/icons/32x32/image_gif.png");
        vec3_501.add("GIF Image");
        mainVec.add(vec3_501);

        // Audio / Video
        Vector vec3_502 = new Vector();
        // First of the sound and video rows, all identified by MIME type alone with "null" root
        // and namespace.
        vec3_502.add("MP3 Audio");
        vec3_502.add("audio/mpeg");
        vec3_502.add("null");
        vec3_502.add("null");
        vec3_502.add("gui/icons/32x32/sound_mp3.png");
        vec3_502.add("MP3 Audio");
        mainVec.add(vec3_502);

        // From this row to the flv row every video entry reuses the same movie icon and differs
        // only in MIME type, name and description.
        Vector vec3_503 = new Vector();
        vec3_503.add("Movie mpeg");
        vec3_503.add("video/mpeg");
        vec3_503.add("null");
        vec3_503.add("null");
        vec3_503.add("gui/icons/32x32/movie.png");
        vec3_503.add("Movie mpeg");
        mainVec.add(vec3_503);

        Vector vec3_503MP4 = new Vector();
        vec3_503MP4.add("Movie mp4");
        vec3_503MP4.add("video/mp4");
        vec3_503MP4.add("null");
        vec3_503MP4.add("null");
        vec3_503MP4.add("gui/icons/32x32/movie.png");
        vec3_503MP4.add("Movie mp4");
        mainVec.add(vec3_503MP4);

        Vector vec3_503MP43GP = new Vector();
        vec3_503MP43GP.add("Movie 3GP");
        vec3_503MP43GP.add("video/3gpp");
        vec3_503MP43GP.add("null");
        vec3_503MP43GP.add("null");
        vec3_503MP43GP.add("gui/icons/32x32/movie.png");
        vec3_503MP43GP.add("Movie 3GP");
        mainVec.add(vec3_503MP43GP);

        Vector vec3_503MQT = new Vector();
        vec3_503MQT.add("Movie quicktime");
        vec3_503MQT.add("video/quicktime");
        vec3_503MQT.add("null");
        vec3_503MQT.add("null");
        vec3_503MQT.add("gui/icons/32x32/movie.png");
        vec3_503MQT.add("Movie QuickTime");
        mainVec.add(vec3_503MQT);

        Vector vec3_503MQTAvi = new Vector();
        vec3_503MQTAvi.add("Movie avi");
        vec3_503MQTAvi.add("video/x-msvideo");
        vec3_503MQTAvi.add("null");
        vec3_503MQTAvi.add("null");
        vec3_503MQTAvi.add("gui/icons/32x32/movie.png");
        vec3_503MQTAvi.add("Movie avi");
        mainVec.add(vec3_503MQTAvi);

        Vector vec3_503MQTwmv = new Vector();
        vec3_503MQTwmv.add("Movie wmv");
        vec3_503MQTwmv.add("video/x-ms-wmv");
        vec3_503MQTwmv.add("null");
        vec3_503MQTwmv.add("null");
        vec3_503MQTwmv.add("gui/icons/32x32/movie.png");
        vec3_503MQTwmv.add("Movie WMV");
        mainVec.add(vec3_503MQTwmv);

        Vector vec3_503MQTflv = new Vector();
        vec3_503MQTflv.add("Movie flv");
        vec3_503MQTflv.add("video/x-flv");
        vec3_503MQTflv.add("null");
        vec3_503MQTflv.add("null");
        vec3_503MQTflv.add("gui/icons/32x32/movie.png");
        vec3_503MQTflv.add("Movie flv");
        mainVec.add(vec3_503MQTflv);

        // WMA, AAC, Ogg and MIDI rows share one music icon; wave and MP3 have icons of their own.
        Vector vec3_504 = new Vector();
        vec3_504.add("WMA Audio");
        vec3_504.add("audio/x-ms-wma");
        vec3_504.add("null");
        vec3_504.add("null");
        vec3_504.add("icons/applications/32x32/music.png");
        vec3_504.add("WMA Audio");
        mainVec.add(vec3_504);

        Vector vec3_510 = new Vector();
        vec3_510.add("AAC Audio");
        vec3_510.add("audio/aac");
        vec3_510.add("null");
        vec3_510.add("null");
        vec3_510.add("icons/applications/32x32/music.png");
        vec3_510.add("AAC Audio");
        mainVec.add(vec3_510);

        Vector vec3_512 = new Vector();
        vec3_512.add("Ogg Audio");
        vec3_512.add("audio/ogg");
        vec3_512.add("null");
        vec3_512.add("null");
        vec3_512.add("icons/applications/32x32/music.png");
        vec3_512.add("Ogg Audio");
        mainVec.add(vec3_512);


        // Wave row using audio/wav; two more wave spellings appear in the alias block.
        Vector vec3_505 = new Vector();
        vec3_505.add("Wave Audio");
        vec3_505.add("audio/wav");
        vec3_505.add("null");
        vec3_505.add("null");
        vec3_505.add("gui/icons/32x32/sound_wav.png");
        vec3_505.add("Wave Audio");
        mainVec.add(vec3_505);

        Vector vec3_513 = new Vector();
        vec3_513.add("Midi Audio");
        vec3_513.add("audio/mid");
        vec3_513.add("null");
        vec3_513.add("null");
        vec3_513.add("icons/applications/32x32/music.png");
        vec3_513.add("Midi Audio");
        mainVec.add(vec3_513);

        // Presentation and presentation template rows share MIME type, have "null" as the root and
        // differ by namespace. Each Vector is added to the table only after all six fields are
        // set.
        Vector cloudMePresentation = new Vector();
        cloudMePresentation.add("Presentation");
        cloudMePresentation.add("text/xml");
        cloudMePresentation.add("null");
        cloudMePresentation.add("http://qualerel.com/doc/presentation_document/1.0");
        cloudMePresentation.add("icons/business/32x32/presentation.png");
        cloudMePresentation.add("Presentation");

        mainVec.add(cloudMePresentation);

        Vector cloudMePresentationTemp = new Vector();
        cloudMePresentationTemp.add("Presentation Template");
        cloudMePresentationTemp.add("text/xml");
        cloudMePresentationTemp.add("null");
        cloudMePresentationTemp.add("http://qualerel.com/doc/presentation_template/1.0");
        cloudMePresentationTemp.add("icons/business/32x32/presentation_chart.png");
        cloudMePresentationTemp.add("Presentation Template");

        mainVec.add(cloudMePresentationTemp);

        // Group row with its own MIME string application/group and no root or namespace, stored
        // exactly as written.
        Vector temp = new Vector();
        temp.add("Group");
        temp.add("application/group");
        temp.add("null");
        temp.add("null");
        temp.add("icons/objects/32x32/users2.png");
        temp.add("Group");
        mainVec.add(temp);


        // Chat row identified by the root element history with no namespace.
        Vector temp2 = new Vector();
        temp2.add("Chat");
        temp2.add("text/xml");
        temp2.add("history");
        temp2.add("null");
        temp2.add("icons/business/32x32/message.png");
        temp2.add("Chat Window");
        mainVec.add(temp2);

        // Money, launcher, bookmark and write rows follow the namespace-only pattern: text/xml,
        // "null" root, a namespace URI.
        Vector temp3 = new Vector();
        temp3.add("Money Manager");
        temp3.add("text/xml");
        temp3.add("null");
        temp3.add("http://qualerel.com/doc/money/1.0");
        temp3.add("icons/business/32x32/money2.png");
        temp3.add("Money Document");
        mainVec.add(temp3);

        // Folder row uses the same atom:feed root as the folder shortcut row but with MIME
        // text/xml, so MIME type is the column that separates the two.
        Vector temp4 = new Vector();
        temp4.add("Folder");
        temp4.add("text/xml");
        temp4.add("atom:feed");
        temp4.add("null");
        temp4.add("icons/applications/32x32/folder.png");
        temp4.add("XIOS File System Folder");
        mainVec.add(temp4);

        Vector temp5 = new Vector();
        temp5.add("iLauncher");
        temp5.add("text/xml");
        temp5.add("null");
        temp5.add("http://qualerel.com/doc/ilauncher/1.0");
        temp5.add("icons/network/32x32/earth.png");
        temp5.add("Internet Application Launcher");
        mainVec.add(temp5);


        Vector temp6 = new Vector();
        temp6.add("Bookmark");
        temp6.add("text/xml");
        temp6.add("null");
        temp6.add("http://qualerel.com/doc/bookmark/1.0");
        temp6.add("icons/applications/32x32/bookmark.png");
        temp6.add("Web Bookmark");
        mainVec.add(temp6);

        Vector temp7 = new Vector();
        temp7.add("Write");
        temp7.add("text/xml");
        temp7.add("null");
        temp7.add("http://qualerel.com/doc/write/1.0");
        temp7.add("gui/icons/32x32/write.png");
        temp7.add("Write Document");
        mainVec.add(temp7);

        // Slideshow row uses its own application/slideshow+xml MIME type and a namespace, with no
        // root.
        Vector temp8 = new Vector();
        temp8.add("Photos Slideshow");
        temp8.add("application/slideshow+xml");
        temp8.add("null");
        temp8.add("http://qualerel.com/doc/picture_playlist/1.0");
        temp8.add("icons/objects/32x32/film.png");
        temp8.add("Photo Slideshow");
        mainVec.add(temp8);

        // Music and movie playlist rows share application/playlist+xml and a "null" root, so among
        // the identifying columns only the namespace differs between them.
        Vector temp9 = new Vector();
        temp9.add("iPlay Playlist");
        temp9.add("application/playlist+xml");
        temp9.add("null");
        temp9.add("http://qualerel.com/doc/music_playlist/1.0");
        temp9.add("icons/applications/32x32/text_loudspeaker.png");
        temp9.add("Music Playlist");
        mainVec.add(temp9);

        Vector temp9a = new Vector();
        temp9a.add("Movie Playlist");
        temp9a.add("application/playlist+xml");
        temp9a.add("null");
        temp9a.add("http://qualerel.com/doc/movie_playlist/1.0");
        temp9a.add("gui/icons/32x32/movie.png");
        temp9a.add("Movie Playlist");
        mainVec.add(temp9a);


        // Map location row identified by the root element map with no namespace.
        Vector temp10 = new Vector();
        temp10.add("Map Location");
        temp10.add("text/xml");
        temp10.add("map");
        temp10.add("null");
        temp10.add("icons/network/32x32/earth_location.png");
        temp10.add("Google Maps Location");
        mainVec.add(temp10);

        // Calendar file row uses text/calendar, so it is distinct from the text/xml appointment
        // row.
        Vector temp11 = new Vector();
        temp11.add("Calendar");
        temp11.add("text/calendar");
        temp11.add("null");
        temp11.add("null");
        temp11.add("icons/business/32x32/calendar_1.png");
        temp11.add("Outside Appointment File");
        mainVec.add(temp11);

        // CSV row with text/comma-separated-values; text/csv gets its own row with the same name
        // at the end of the table.
        Vector temp12 = new Vector();
        temp12.add("Comma Separated Values (CSV)");
        temp12.add("text/comma-separated-values");
        temp12.add("null");
        temp12.add("null");
        temp12.add("icons/business/32x32/data_table.png");
        temp12.add("CSV Database File used for import/export");
        mainVec.add(temp12);

        // From here to the message row come profile activity entries: text/xml with both a root
        // element and a namespace URI; most reuse the generic document icon.
        Vector extraVec100 = new Vector();
        extraVec100.add("Guestbook Entry");
        extraVec100.add("text/xml");
        extraVec100.add("post");
        extraVec100.add("http://qualerel.com/guestbook/1.0");
        extraVec100.add("icons/applications/32x32/document.png");
        extraVec100.add("Guestbook entry in profile");
        mainVec.add(extraVec100);

        // Visitor row differs from its neighbours by using the avatar icon, also used by the
        // friend row near the top.
        Vector extraVec101 = new Vector();
        extraVec101.add("Visitor Entry");
        extraVec101.add("text/xml");
        extraVec101.add("visitor");
        extraVec101.add("http://qualerel.com/visitor/1.0");
        extraVec101.add("gui/icons/32x32/avatar.png");
        extraVec101.add("Visitor entry in profile");
        mainVec.add(extraVec101);

        Vector extraVec102 = new Vector();
        extraVec102.add("Activity Status");
        extraVec102.add("text/xml");
        extraVec102.add("status");
        extraVec102.add("http://qualerel.com/activity/status/1.0");
        extraVec102.add("icons/applications/32x32/document.png");
        extraVec102.add("Status Message");
        mainVec.add(extraVec102);

        Vector extraVec103 = new Vector();
        extraVec103.add("Activity Photo");
        extraVec103.add("text/xml");
        extraVec103.add("photo");
        extraVec103.add("http://qualerel.com/activity/photo/1.0");
        extraVec103.add("icons/applications/32x32/document.png");
        extraVec103.add("Photo album added to profile");
        mainVec.add(extraVec103);

        Vector extraVec104 = new Vector();
        extraVec104.add("Activity Movie");
        extraVec104.add("text/xml");
        extraVec104.add("movie");
        extraVec104.add("http://qualerel.com/activity/movie/1.0");
        extraVec104.add("icons/applications/32x32/document.png");
        extraVec104.add("Movie added to profile");
        mainVec.add(extraVec104);

        Vector extraVec105 = new Vector();
        extraVec105.add("Activity Bookmark");
        extraVec105.add("text/xml");
        extraVec105.add("bookmark");
        extraVec105.add("http://qualerel.com/activity/bookmark/1.0");
        extraVec105.add("icons/applications/32x32/document.png");
        extraVec105.add("Bookmark added to profile");
        mainVec.add(extraVec105);

        Vector extraVec106 = new Vector();
        extraVec106.add("Activity File");
        extraVec106.add("text/xml");
        extraVec106.add("file");
        extraVec106.add("http://qualerel.com/activity/file/1.0");
        extraVec106.add("icons/applications/32x32/document.png");
        extraVec106.add("File added to profile");
        mainVec.add(extraVec106);

        // Root "friend" matches the earlier friend row; here the namespace column holds a URI, so
        // only that column separates the two.
        Vector extraVec107 = new Vector();
        extraVec107.add("Activity Friend");
        extraVec107.add("text/xml");
        extraVec107.add("friend");
        extraVec107.add("http://qualerel.com/activity/friend/1.0");
        extraVec107.add("icons/applications/32x32/document.png");
        extraVec107.add("New Friend");
        mainVec.add(extraVec107);

        Vector extraVec108 = new Vector();
        extraVec108.add("Activity Group");
        extraVec108.add("text/xml");
        extraVec108.add("group");
        extraVec108.add("http://qualerel.com/activity/group/1.0");
        extraVec108.add("icons/applications/32x32/document.png");
        extraVec108.add("Group Joined");
        mainVec.add(extraVec108);

        // Message row, again text/xml with a root element and namespace and the generic document
        // icon.
        Vector extraVec109 = new Vector();
        extraVec109.add("Message Twitter");
        extraVec109.add("text/xml");
        extraVec109.add("twitter");
        extraVec109.add("http://qualerel.com/message/twitter/1.0");
        extraVec109.add("icons/applications/32x32/document.png");
        extraVec109.add("Twitter Message");
        mainVec.add(extraVec109);
        
        // Executable program row keyed on application/x-msdos-program with its own box icon.
        Vector temp13 = new Vector();
        temp13.add("Windows Application");
        temp13.add("application/x-msdos-program");
        temp13.add("null");
        temp13.add("null");
        temp13.add("icons/objects/32x32/box_white.png");
        temp13.add("Windows Application");
        mainVec.add(temp13);

        // Start of the alias rows: each repeats the display name, icon and description of an
        // earlier row under another MIME spelling. For example this row copies the generic XML row
        // with application/xml in place of text/xml, so either spelling yields the same name, icon
        // and description.
        Vector temp6xml = new Vector();
        temp6xml.add("XML Document");
        temp6xml.add("application/xml");
        temp6xml.add("null");
        temp6xml.add("null");
        temp6xml.add("gui/icons/32x32/document_xml.png");
        temp6xml.add("XML Document");
        mainVec.add(temp6xml);

        // Alias of the JPEG row for image/pjpeg.
        Vector temp7jpg = new Vector();
        temp7jpg.add("JPEG Image");
        temp7jpg.add("image/pjpeg");
        temp7jpg.add("null");
        temp7jpg.add("null");
        temp7jpg.add("gui/icons/32x32/image_jpg.png");
        temp7jpg.add("JPEG Image");
        mainVec.add(temp7jpg);

        // Alias of the BMP row for image/x-ms-bmp.
        Vector temp8bmp = new Vector();
        temp8bmp.add("BMP Image");
        temp8bmp.add("image/x-ms-bmp");
        temp8bmp.add("null");
        temp8bmp.add("null");
        temp8bmp.add("icons/applications/32x32/photo_scenery.png");
        temp8bmp.add("Bitmap Image");
        mainVec.add(temp8bmp);

        // Alias of the PNG row for image/x-png.
        Vector temp9png = new Vector();
        temp9png.add("PNG Image");
        temp9png.add("image/x-png");
        temp9png.add("null");
        temp9png.add("null");
        temp9png.add("gui/icons/32x32/image_png.png");
        temp9png.add("PNG Image");
        mainVec.add(temp9png);

        // Alias of the PDF row for text/pdf, with the same icon and description.
        Vector temp10pdf = new Vector();
        temp10pdf.add("PDF Document");
        temp10pdf.add("text/pdf");
        temp10pdf.add("null");
        temp10pdf.add("null");
        temp10pdf.add("gui/icons/32x32/document_pdf.png");
        temp10pdf.add("Adobe PDF");
        mainVec.add(temp10pdf);
        
        // Alias of the Ogg audio row for application/ogg.
        Vector temp11ogg = new Vector();
        temp11ogg.add("Ogg Audio");
        temp11ogg.add("application/ogg");
        temp11ogg.add("null");
        temp11ogg.add("null");
        temp11ogg.add("icons/applications/32x32/music.png");
        temp11ogg.add("Ogg Audio");
        mainVec.add(temp11ogg);

        // Alias of the AAC row for audio/aacp.
        Vector temp11a = new Vector();
        temp11a.add("AAC Audio");
        temp11a.add("audio/aacp");
        temp11a.add("null");
        temp11a.add("null");
        temp11a.add("icons/applications/32x32/music.png");
        temp11a.add("AAC Audio");
        mainVec.add(temp11a);
        
        // Wave audio now has three rows in all: audio/wav earlier, audio/wave here and audio/x-wav
        // next.
        Vector temp12wave = new Vector();
        temp12wave.add("Wave Audio");
        temp12wave.add("audio/wave");
        temp12wave.add("null");
        temp12wave.add("null");
        temp12wave.add("gui/icons/32x32/sound_wav.png");
        temp12wave.add("Wave Audio");
        mainVec.add(temp12wave);

        Vector temp12wave2 = new Vector();
        temp12wave2.add("Wave Audio");
        temp12wave2.add("audio/x-wav");
        temp12wave2.add("null");
        temp12wave2.add("null");
        temp12wave2.add("gui/icons/32x32/sound_wav.png");
        temp12wave2.add("Wave Audio");
        mainVec.add(temp12wave2);
        
        // Alias of the MP3 row for audio/mp3.
        Vector temp13mp3 = new Vector();
        temp13mp3.add("MP3 Audio");
        temp13mp3.add("audio/mp3");
        temp13mp3.add("null");
        temp13mp3.add("null");
        temp13mp3.add("gui/icons/32x32/sound_mp3.png");
        temp13mp3.add("MP3 Audio");
        mainVec.add(temp13mp3);
        
        // Alias of the older spreadsheet row for application/msexcel.
        Vector temp13msexcel = new Vector();
        temp13msexcel.add("Microsoft Excel 97-2003 Spreadsheet");
        temp13msexcel.add("application/msexcel");
        temp13msexcel.add("null");
        temp13msexcel.add("null");
        temp13msexcel.add("gui/icons/32x32/document_xls.png");
        temp13msexcel.add("Microsoft Excel 97-2003 Spreadsheet");
        mainVec.add(temp13msexcel);

        // Alias of the older presentation row for application/mspowerpoint.
        Vector temp13mspowerpoint = new Vector();
        temp13mspowerpoint.add("Microsoft Powerpoint 97-2003 Presentation");
        temp13mspowerpoint.add("application/mspowerpoint");
        temp13mspowerpoint.add("null");
        temp13mspowerpoint.add("null");
        temp13mspowerpoint.add("gui/icons/32x32/document_ppt.png");
        temp13mspowerpoint.add("Microsoft Powerpoint 97-2003 Presentation");
        mainVec.add(temp13mspowerpoint);
        
        // Alias of the zip row for application/x-zip-compressed.
        Vector temp13zip = new Vector();
        temp13zip.add("Zip Archive");
        temp13zip.add("application/x-zip-compressed");
        temp13zip.add("null");
        temp13zip.add("null");
        temp13zip.add("icons/objects/32x32/box.png");
        temp13zip.add("Zip Archive");
        mainVec.add(temp13zip);

        // Alias of the CSV row for text/csv; last row of the table.
        Vector temp13csv = new Vector();
        temp13csv.add("Comma Separated Values (CSV)");
        temp13csv.add("text/csv");
        temp13csv.add("null");
        temp13csv.add("null");
        temp13csv.add("icons/business/32x32/data_table.png");
        temp13csv.add("CSV Database File used for import/export");
        mainVec.add(temp13csv);
        
        // Returned as built, with no copying or wrapping.
        return mainVec;
    }

    /**
     * Returns one three-element row per special folder: an XPath predicate at index 0, the folder
     * URI at index 1 (or the text "null"), and an icon path at index 2. Each predicate selects an
     * element whose local name is folder in the folders schema namespace, then narrows it by
     * either a system attribute or a path attribute. Rows come back in insertion order.
     */
    public static Vector<Vector> returnFoldertypesStatements() {

        Vector<Vector> mainVec = new Vector<Vector>();
        // Desktop and groups are matched through the system attribute, yet still record a folder
        // URI at index 1.
        Vector desktop = new Vector();
        desktop.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @system='desktop']");
        desktop.add("xios://Desktop/");
        desktop.add("gui/icons/32x32/desktop.png");
        mainVec.add(desktop);

        // Groups row; its URI is not used by any desktop shortcut.
        Vector groups = new Vector();
        groups.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @system='groups']");
        groups.add("xios://Groups/");
        groups.add("gui/icons/32x32/group.png");
        mainVec.add(groups);

        // From here most rows match on the path attribute, and index 1 repeats the very string the
        // predicate compares. Example: this predicate selects a folder element whose path equals
        // the Contacts URI, and index 1 holds that same URI, so the two must be changed together.
        Vector vec3 = new Vector();
        vec3.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Contacts/']");
        vec3.add("xios://Contacts/");
        vec3.add("icons/business/32x32/address_book.png");
        mainVec.add(vec3);

        // Appointments folder; its URI and calendar icon are repeated in the first desktop
        // shortcut row.
        Vector vec4 = new Vector();
        vec4.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Appointments/']");
        vec4.add("xios://Appointments/");
        vec4.add("icons/business/32x32/calendar.png");
        mainVec.add(vec4);

        Vector vec5 = new Vector();
        vec5.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Mail/']");
        vec5.add("xios://Mail/");
        vec5.add("icons/network/32x32/mailbox_empty.png");
        mainVec.add(vec5);

        Vector vec6 = new Vector();
        vec6.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Bookmarks/']");
        vec6.add("xios://Bookmarks/");
        vec6.add("gui/icons/32x32/folder_bookmarks.png");
        mainVec.add(vec6);

        Vector vec7 = new Vector();
        vec7.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Feeds/']");
        vec7.add("xios://Feeds/");
        vec7.add("gui/icons/32x32/folder_rss.png");
        mainVec.add(vec7);

        Vector instantMessages = new Vector();
        instantMessages.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Messages/']");
        instantMessages.add("xios://Messages/");
        instantMessages.add("icons/business/32x32/message_information.png");
        mainVec.add(instantMessages);

        Vector vec8 = new Vector();
        vec8.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Friends/']");
        vec8.add("xios://Friends/");
        vec8.add("gui/icons/32x32/folder_sharein.png");
        mainVec.add(vec8);

        // The user system folder has no fixed URI, so index 1 is the text "null"; it shares its
        // icon with the profile folder row.
        Vector vecCloudMe = new Vector();
        vecCloudMe.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @system='user']");
        vecCloudMe.add("null");
        vecCloudMe.add("gui/icons/32x32/folder_profile.png");
        mainVec.add(vecCloudMe);

        // Trash folder is matched by system attribute and also stores "null" as its URI.
        Vector vecCloudMeThrashCan = new Vector();
        vecCloudMeThrashCan.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @system='trashcan']");
        vecCloudMeThrashCan.add("null");
        vecCloudMeThrashCan.add("icons/applications/32x32/garbage.png");
        mainVec.add(vecCloudMeThrashCan);

        Vector vec14 = new Vector();
        vec14.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Documents/']");
        vec14.add("xios://Documents/");
        vec14.add("icons/applications/32x32/folder_document.png");
        mainVec.add(vec14);

        // Subfolders of Documents need rows of their own: the predicate compares the whole path
        // string, so the Documents row does not match a subfolder whose path attribute is longer.
        Vector vec15 = new Vector();
        vec15.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Documents/CloudMe/']");
        vec15.add("xios://Documents/CloudMe/");
        vec15.add("gui/icons/32x32/folder_cloudme.png");
        mainVec.add(vec15);

        Vector brevo = new Vector();
        brevo.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Documents/Brevo/']");
        brevo.add("xios://Documents/Brevo/");
        brevo.add("gui/icons/32x32/brevo.png");
        mainVec.add(brevo);

        Vector vec16 = new Vector();
        vec16.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Documents/Music/']");
        vec16.add("xios://Documents/Music/");
        vec16.add("gui/icons/32x32/folder_music.png");
        mainVec.add(vec16);

        Vector vec17 = new Vector();
        vec17.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Documents/Movies/']");
        vec17.add("xios://Documents/Movies/");
        vec17.add("gui/icons/32x32/folder_movie.png");
        mainVec.add(vec17);

        Vector vec18 = new Vector();
        vec18.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Documents/Pictures/']");
        vec18.add("xios://Documents/Pictures/");
        vec18.add("gui/icons/32x32/folder_photos.png");
        mainVec.add(vec18);

        // Profile folder, matched by path and using the same icon as the user system folder row.
        Vector vec19 = new Vector();
        vec19.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Profile/']");
        vec19.add("xios://Profile/");
        vec19.add("gui/icons/32x32/folder_profile.png");
        mainVec.add(vec19);

        Vector vec20 = new Vector();
        vec20.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Public/']");
        vec20.add("xios://Public/");
        vec20.add("gui/icons/32x32/folder_webshare.png");
        mainVec.add(vec20);

        Vector vec10 = new Vector();
        vec10.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Todo/']");
        vec10.add("xios://Todo/");
        vec10.add("gui/icons/32x32/folder_todo.png");
        mainVec.add(vec10);

        Vector vec12 = new Vector();
        vec12.add("*[local-name()='folder' and namespace-uri()='http://qualerel.com/folders.xsd' and @path='xios://Notes/']");
        vec12.add("xios://Notes/");
        vec12.add("gui/icons/32x32/folder_note.png");
        mainVec.add(vec12);

        // Returned as built, with no copying or wrapping.
        return mainVec;
    }

    /**
     * Returns one three-element row per desktop shortcut: label at index 0, folder URI at index 1,
     * icon path at index 2. Each URI and icon here also appears in the folder table above; for
     * example the Appointments row pairs the same URI and calendar icon as the path-matched
     * appointments folder row, so a folder that changes there needs the same change here.
     */
    public static Vector<Vector> returnDesktopShortcuts() {

        Vector<Vector> mainVec = new Vector<Vector>();

        // Rows run alphabetically by label except for the two shortcuts placed right after Music;
        // callers receive them in exactly this order.
        Vector vec3 = new Vector();
        vec3.add("Appointments");
        vec3.add("xios://Appointments/");
        vec3.add("icons/business/32x32/calendar.png");
        mainVec.add(vec3);

        Vector vec5 = new Vector();
        vec5.add("Bookmarks");
        vec5.add("xios://Bookmarks/");
        vec5.add("gui/icons/32x32/folder_bookmarks.png");
        mainVec.add(vec5);

        // Contacts shortcut, pointing at the same URI and address book icon as the contacts folder
        // row.
        Vector vec7 = new Vector();
        vec7.add("Contacts");
        vec7.add("xios://Contacts/");
        vec7.add("icons/business/32x32/address_book.png");
        mainVec.add(vec7);

        Vector vec9 = new Vector();
        vec9.add("Documents");
        vec9.add("xios://Documents/");
        vec9.add("icons/applications/32x32/folder_document.png");
        mainVec.add(vec9);

        Vector vec11 = new Vector();
        vec11.add("Feeds");
        vec11.add("xios://Feeds/");
        vec11.add("gui/icons/32x32/folder_rss.png");
        mainVec.add(vec11);

        Vector vec13 = new Vector();
        vec13.add("Mail");
        vec13.add("xios://Mail/");
        vec13.add("icons/network/32x32/mailbox_empty.png");
        mainVec.add(vec13);

        // Movies, Music and Pictures point into subfolders of Documents rather than top-level
        // folders.
        Vector vec15 = new Vector();
        vec15.add("Movies");
        vec15.add("xios://Documents/Movies/");
        vec15.add("gui/icons/32x32/folder_movie.png");
        mainVec.add(vec15);

        Vector vec16 = new Vector();
        vec16.add("Music");
        vec16.add("xios://Documents/Music/");
        vec16.add("gui/icons/32x32/folder_music.png");
        mainVec.add(vec16);

        Vector vec17 = new Vector();
        vec17.add("CloudMe");
        vec17.add("xios://Documents/CloudMe/");
        vec17.add("gui/icons/32x32/folder_cloudme.png");
        mainVec.add(vec17);

        Vector brevo = new Vector();
        brevo.add("Brevo");
        brevo.add("xios://Documents/Brevo/");
        brevo.add("gui/icons/32x32/brevo.png");
        mainVec.add(brevo);

        Vector vec18 = new Vector();
        vec18.add("Notes");
        vec18.add("xios://Notes/");
        vec18.add("gui/icons/32x32/folder_note.png");
        mainVec.add(vec18);

        Vector vec20 = new Vector();
        vec20.add("Pictures");
        vec20.add("xios://Documents/Pictures/");
        vec20.add("gui/icons/32x32/folder_photos.png");
        mainVec.add(vec20);

        Vector vec22 = new Vector();
        vec22.add("Public");
        vec22.add("xios://Public/");
        vec22.add("gui/icons/32x32/folder_webshare.png");
        mainVec.add(vec22);

        Vector vec6 = new Vector();
        vec6.add("Tasks");
        vec6.add("xios://Todo/");
        vec6.add("gui/icons/32x32/folder_todo.png");
        mainVec.add(vec6);

        // Returned as built, with no copying or wrapping.
        return mainVec;
    }
}
