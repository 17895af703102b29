/*
 * Resolves fixed icon path strings to drawable resources packaged with the app. The constructor
 * fills two maps keyed by the same path strings. In icons every slot starts as null and holds a
 * Drawable once one is stored there, while iconId holds the resource id for each path. getIcon
 * uses icons to decide whether a path is known. It returns a stored Drawable if the slot holds
 * one, and otherwise loads the drawable by id through the Application's resources. An unknown path
 * is logged and yields null, so callers must handle a missing icon.
 */
package com.qualerel.android.handlers;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;

import java.util.HashMap;
import java.util.Hashtable;

public class IconHandler {
    
    /**
     * This must be a HashMap because every value starts as null, and Hashtable rejects null
     * values. Because slots are null, getIcon uses containsKey rather than get to tell a known
     * path from an unknown one.
     */
    private final HashMap<String, Drawable> icons = new HashMap<String, Drawable>();
    /**
     * A Hashtable is enough here because every value is a non-null int resource id. Every path
     * added to icons needs a matching entry in this map as well.
     */
    private final Hashtable<String, Integer> iconId = new Hashtable<String, Integer>();
    /**
     * Source of the Resources that getIcon uses to load drawables. It is held for as long as this
     * handler lives.
     */
    private final Application app;
    
    /**
     * Both maps receive the same 77 paths in the same order. Adding an icon therefore means one
     * put in each block, with the icons value left null.
     */
    public IconHandler(final Application app) {
        
        this.app = app;
        
        // Keys are the exact strings that getIcon compares, including case and directory prefix.
        // For example, "icons/business/32x32/address_book.png" and
        // "gui/icons/32x32/address_book.png" are separate keys, and each must be listed on its
        // own.
        icons.put("icons/business/32x32/calendar.png", null);
        icons.put("gui/icons/32x32/folder_bookmarks.png", null);
        icons.put("icons/business/32x32/address_book.png", null);
        icons.put("icons/applications/32x32/folder_document.png", null);
        icons.put("gui/icons/32x32/folder_rss.png", null);
        icons.put("icons/network/32x32/mailbox_empty.png", null);
        icons.put("gui/icons/32x32/folder_movie.png", null);
        icons.put("gui/icons/32x32/folder_music.png", null);
        // These applications-prefixed movie and music folder paths are listed in addition to the
        // gui-prefixed ones above. iconId gives each pair the same drawable, so either spelling
        // shows the same icon.
        icons.put("icons/applications/32x32/folder_movie.png", null);
        icons.put("icons/applications/32x32/folder_music.png", null);
        icons.put("gui/icons/32x32/folder_cloudme.png", null);
        icons.put("gui/icons/32x32/brevo.png", null);
        icons.put("gui/icons/32x32/folder_note.png", null);
        icons.put("icons/applications/32x32/folder.png", null);
        icons.put("gui/icons/32x32/folder_todo.png", null);
        icons.put("icons/applications/32x32/garbage.png", null);
        icons.put("icons/applications/32x32/document_plain.png", null);
        icons.put("gui/icons/32x32/folder_photos.png", null);
        icons.put("gui/icons/32x32/folder_webshare.png", null);
        icons.put("gui/icons/32x32/rss2.png", null);
        icons.put("icons/network/32x32/mail2.png", null);
        icons.put("gui/icons/32x32/avatar.png", null);
        icons.put("gui/icons/32x32/todo.png", null);
        icons.put("gui/icons/32x32/task.png", null);
        icons.put("icons/network/32x32/id_card.png", null);
        icons.put("icons/business/32x32/date-time.png", null);
        icons.put("gui/icons/32x32/document_xml.png", null);
        icons.put("gui/icons/32x32/shortcut.png", null);
        icons.put("gui/icons/32x32/movie.png", null);
        icons.put("icons/business/32x32/note.png", null);
        icons.put("gui/icons/32x32/document_txt.png", null);
        
        // CSS
        icons.put("gui/icons/32x32/document_css.png", null);
        
        // PDF
        icons.put("gui/icons/32x32/document_pdf.png", null);
        
        // XLS
        icons.put("gui/icons/32x32/document_xls.png", null);
        
        // PPT
        icons.put("gui/icons/32x32/document_ppt.png", null);
        
        // application
        icons.put("icons/applications/32x32/flash.png", null);
        
        // HTML
        icons.put("gui/icons/32x32/document_html.png", null);
        
        // DOC
        icons.put("gui/icons/32x32/document_doc.png", null);
        
        // compressed files/archives
        icons.put("icons/objects/32x32/box.png", null);
        // A second archive path. It resolves to applicationpackage2, not to the box drawable used
        // for the path above.
        icons.put("gui/icons/32x32/applicationpackage2.png", null);
        
        // application library
        icons.put("icons/development/32x32/war.png", null);
        icons.put("icons/development/32x32/branch_element.png", null);
        icons.put("icons/development/32x32/components.png", null);
        
        icons.put("gui/icons/32x32/balancedscorecard.png", null);
        icons.put("icons/business/32x32/column-chart.png", null);
        icons.put("gui/icons/32x32/image_psd.png", null);
        icons.put("icons/applications/32x32/photo_scenery.png", null);
        icons.put("gui/icons/32x32/image_jpg.png", null);
        icons.put("gui/icons/32x32/image_png.png", null);
        icons.put("gui/icons/32x32/image_gif.png", null);
        icons.put("gui/icons/32x32/sound_mp3.png", null);
        icons.put("gui/icons/32x32/sound_wav.png", null);
        icons.put("icons/business/32x32/presentation.png", null);
        icons.put("icons/business/32x32/presentation_chart.png", null);
        icons.put("icons/objects/32x32/users2.png", null);
        icons.put("icons/business/32x32/message.png", null);
        icons.put("icons/business/32x32/money2.png", null);
        icons.put("icons/network/32x32/earth.png", null);
        icons.put("icons/applications/32x32/bookmark.png", null);
        icons.put("gui/icons/32x32/write.png", null);
        icons.put("icons/objects/32x32/film.png", null);
        icons.put("icons/applications/32x32/text_loudspeaker.png", null);
        icons.put("icons/network/32x32/earth_location.png", null);
        icons.put("icons/business/32x32/calendar_1.png", null);
        icons.put("icons/business/32x32/data_table.png", null);
        icons.put("icons/applications/32x32/document.png", null);
        
        // Alternate spellings of icons whose other path is listed elsewhere under a different
        // prefix. For example, this address_book path and the business address_book path both
        // resolve to folder_contacts.
        icons.put("gui/icons/32x32/address_book.png", null);
        icons.put("icons/applications/32x32/desktop.png", null);
        icons.put("gui/icons/32x32/desktop.png", null);
        icons.put("gui/icons/32x32/folder_profile.png", null);
        icons.put("gui/icons/32x32/group.png", null);
        icons.put("icons/business/32x32/message_information.png", null);
        icons.put("gui/icons/32x32/cloud_drive_forbidden2.png", null);
        
        // Paths with no gui or category directory. The camera, help and settings entries map to
        // drawables of the same name, while the upload manager path maps to folder_up.
        icons.put("icons/32x32/img_icon_camera.png", null);
        icons.put("icons/32x32/img_icon_help.png", null);
        icons.put("icons/32x32/img_icon_settings.png", null);
        icons.put("icons/32x32/img_icon_upload_manager.png", null);
        
        // Resource ids for the same keys as icons. A drawable's name need not match its path:
        // calendar.png here resolves to folder_appointments.
        iconId.put("icons/business/32x32/calendar.png", R.drawable.folder_appointments);
        iconId.put("gui/icons/32x32/folder_bookmarks.png", R.drawable.folder_bookmarks);
        iconId.put("icons/business/32x32/address_book.png", R.drawable.folder_contacts);
        iconId.put("icons/applications/32x32/folder_document.png", R.drawable.folder_document);
        iconId.put("gui/icons/32x32/folder_rss.png", R.drawable.folder_rss);
        iconId.put("icons/network/32x32/mailbox_empty.png", R.drawable.mailbox_empty);
        iconId.put("gui/icons/32x32/folder_movie.png", R.drawable.folder_movie);
        iconId.put("gui/icons/32x32/folder_music.png", R.drawable.folder_music);
        // Duplicate targets: these two paths resolve to the same folder_movie and folder_music
        // resources as the gui paths just above.
        iconId.put("icons/applications/32x32/folder_movie.png", R.drawable.folder_movie);
        iconId.put("icons/applications/32x32/folder_music.png", R.drawable.folder_music);
        iconId.put("gui/icons/32x32/folder_cloudme.png", R.drawable.folder_cloudme);
        iconId.put("gui/icons/32x32/brevo.png", R.drawable.brevo);
        iconId.put("gui/icons/32x32/folder_note.png", R.drawable.folder_note);
        iconId.put("icons/applications/32x32/folder.png", R.drawable.folder);
        iconId.put("gui/icons/32x32/folder_todo.png", R.drawable.folder_todo);
        // garbage.png resolves to garbage_empty, and mail2.png below resolves to folder_mail, so a
        // path's file name does not predict the drawable it loads.
        iconId.put("icons/applications/32x32/garbage.png", R.drawable.garbage_empty);
        iconId.put("icons/applications/32x32/document_plain.png", R.drawable.document_plain);
        iconId.put("gui/icons/32x32/folder_photos.png", R.drawable.folder_photos);
        iconId.put("gui/icons/32x32/folder_webshare.png", R.drawable.folder_webshare);
        iconId.put("gui/icons/32x32/rss2.png", R.drawable.rss2);
        iconId.put("icons/network/32x32/mail2.png", R.drawable.folder_mail);
        iconId.put("gui/icons/32x32/avatar.png", R.drawable.avatar);
        iconId.put("gui/icons/32x32/todo.png", R.drawable.todo);
        iconId.put("gui/icons/32x32/task.png", R.drawable.task);
        iconId.put("icons/network/32x32/id_card.png", R.drawable.id_card);
        iconId.put("icons/business/32x32/date-time.png", R.drawable.date_time);
        iconId.put("gui/icons/32x32/document_xml.png", R.drawable.document_xml);
        iconId.put("gui/icons/32x32/shortcut.png", R.drawable.shortcut);
        iconId.put("gui/icons/32x32/movie.png", R.drawable.movie);
        iconId.put("icons/business/32x32/note.png", R.drawable.note);
        iconId.put("gui/icons/32x32/document_txt.png", R.drawable.document_txt);
        
        // CSS
        iconId.put("gui/icons/32x32/document_css.png", R.drawable.document_css);
        
        // PDF
        iconId.put("gui/icons/32x32/document_pdf.png", R.drawable.document_pdf);
        
        // XLS
        iconId.put("gui/icons/32x32/document_xls.png", R.drawable.document_xls);
        
        // PPT
        iconId.put("gui/icons/32x32/document_ppt.png", R.drawable.document_ppt);
        
        // application
        iconId.put("icons/applications/32x32/flash.png", R.drawable.flash);
        
        // HTML
        iconId.put("gui/icons/32x32/document_html.png", R.drawable.document_html);
        
        // DOC
        iconId.put("gui/icons/32x32/document_doc.png", R.drawable.document_doc);
        
        // compressed files/archives
        iconId.put("icons/objects/32x32/box.png", R.drawable.box);
        iconId.put("gui/icons/32x32/applicationpackage2.png", R.drawable.applicationpackage2);
        
        // application library
        iconId.put("icons/development/32x32/war.png", R.drawable.war);
        iconId.put("icons/development/32x32/branch_element.png", R.drawable.branch_element);
        iconId.put("icons/development/32x32/components.png", R.drawable.components);
        
        iconId.put("gui/icons/32x32/balancedscorecard.png", R.drawable.balancedscorecard);
        iconId.put("icons/business/32x32/column-chart.png", R.drawable.column_chart);
        iconId.put("gui/icons/32x32/image_psd.png", R.drawable.image_psd);
        iconId.put("icons/applications/32x32/photo_scenery.png", R.drawable.photo_scenery);
        iconId.put("gui/icons/32x32/image_jpg.png", R.drawable.image_jpg);
        iconId.put("gui/icons/32x32/image_png.png", R.drawable.image_png);
        iconId.put("gui/icons/32x32/image_gif.png", R.drawable.image_gif);
        // MP3 and WAV paths share the music drawable, so getIcon loads the same resource for both
        // formats.
        iconId.put("gui/icons/32x32/sound_mp3.png", R.drawable.music);
        iconId.put("gui/icons/32x32/sound_wav.png", R.drawable.music);
        iconId.put("icons/business/32x32/presentation.png", R.drawable.presentation);
        iconId.put("icons/business/32x32/presentation_chart.png", R.drawable.presentation_chart);
        iconId.put("icons/objects/32x32/users2.png", R.drawable.users2);
        iconId.put("icons/business/32x32/message.png", R.drawable.message);
        iconId.put("icons/business/32x32/money2.png", R.drawable.money2);
        iconId.put("icons/network/32x32/earth.png", R.drawable.earth);
        iconId.put("icons/applications/32x32/bookmark.png", R.drawable.bookmark);
        iconId.put("gui/icons/32x32/write.png", R.drawable.write);
        // film.png resolves to the same movie drawable as gui/icons/32x32/movie.png.
        // text_loudspeaker.png on the next line resolves to playlist.
        iconId.put("icons/objects/32x32/film.png", R.drawable.movie);
        iconId.put("icons/applications/32x32/text_loudspeaker.png", R.drawable.playlist);
        iconId.put("icons/network/32x32/earth_location.png", R.drawable.earth_location);
        iconId.put("icons/business/32x32/calendar_1.png", R.drawable.calendar_1);
        
        iconId.put("icons/business/32x32/data_table.png", R.drawable.data_table);
        iconId.put("icons/applications/32x32/document.png", R.drawable.document);
        
        iconId.put("gui/icons/32x32/address_book.png", R.drawable.folder_contacts);
        iconId.put("icons/applications/32x32/desktop.png", R.drawable.folder_desktop);
        iconId.put("gui/icons/32x32/desktop.png", R.drawable.folder_desktop);
        iconId.put("gui/icons/32x32/folder_profile.png", R.drawable.folder_profile);
        iconId.put("gui/icons/32x32/group.png", R.drawable.group);
        iconId.put("icons/business/32x32/message_information.png", R.drawable.message_information);
        // The forbidden2 path resolves to cloud_drive_locked, a drawable whose name differs from
        // the path.
        iconId.put("gui/icons/32x32/cloud_drive_forbidden2.png", R.drawable.cloud_drive_locked);
        
        iconId.put("icons/32x32/img_icon_camera.png", R.drawable.img_icon_camera);
        iconId.put("icons/32x32/img_icon_help.png", R.drawable.img_icon_help);
        iconId.put("icons/32x32/img_icon_settings.png", R.drawable.img_icon_settings);
        iconId.put("icons/32x32/img_icon_upload_manager.png", R.drawable.folder_up);
    }
    
    /**
     * Traced example: "gui/icons/32x32/sound_wav.png" is found in icons with a null slot, so the
     * id R.drawable.music is taken from iconId and loaded through Resources.getDrawable. A path
     * absent from icons, including null, is logged and returns null.
     */
    public Drawable getIcon(final String path) {
        
        if (icons.containsKey(path)) {
            
            Drawable icon = icons.get(path);
            
            // The constructor stores no Drawable and no method in this class writes one into
            // icons, so with this class alone every known path reaches this load.
            if (icon == null) {
                // This load depends on iconId holding the same key. A missing id would come back
                // as a null Integer, and unboxing it would throw NullPointerException.
                icon = app.getResources().getDrawable(iconId.get(path));
            }
            
            return icon;
        } else {
            
            // An unlisted path only produces a debug log. The caller receives null from the return
            // below.
            LogHelper.d("MISSING ICON!!", path);
        }
        
        return null;
    }
}
