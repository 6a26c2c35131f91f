/*
 * Lists the document MIME types the app recognises, pairing each with a file extension and an icon
 * drawable, and offers lookups by extension or by MIME string. A static block fills two hash maps
 * from the constants when the class loads, so each lookup is a single map read. Unknown input
 * returns null. The final constant has neither extension nor icon and ends up stored under the
 * null extension key.
 */
package com.ixtevio.kwiltkit.util;

import com.ixtevio.kwiltkit.R;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum  KwiltMimeType {

  /**
   * If two constants ever shared an extension or MIME string, the later one would overwrite the
   * earlier in the lookup maps. Here every extension and MIME string appears once, while many
   * constants share an icon.
   */
  APPLICATION_PDF("application/pdf", "pdf", R.drawable.ic_pdf),
  APPLICATION_MSWORD("application/msword", "doc", R.drawable.ic_microsoft_word),
  APPLICATION_VND_MS_WORD_DOCUMENT_MACROENABLED_12("application/vnd.ms-word.document.macroEnabled.12", "docm", R.drawable.ic_microsoft_word),
  APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_WORDPROCESSINGML_DOCUMENT(
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", R.drawable.ic_microsoft_word),
  APPLICATION_VND_MS_WORD_TEMPLATE_MACROENABLED_12("application/vnd.ms-word.template.macroEnabled.12", "dotm", R.drawable.ic_microsoft_word),
  APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_WORDPROCESSINGML_TEMPLATE(
      "application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx", R.drawable.ic_microsoft_word),
  APPLICATION_VND_MS_EXCEL("application/vnd.ms-excel", "xls", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_MS_EXCEL_ADDIN_MACROENABLED_12("application/vnd.ms-excel.addin.macroEnabled.12", "xlam", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_MS_EXCEL_SHEET_BINARY_MACROENABLED_12(
      "application/vnd.ms-excel.sheet.binary.macroEnabled.12", "xlsb", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_MS_EXCEL_SHEET_MACROENABLED_12("application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_MS_EXCEL_TEMPLATE_MACROENABLED_12("application/vnd.ms-excel.template.macroEnabled.12", "xltm",
      R.drawable.ic_microsoft_excel),
  APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_SPREADSHEETML_TEMPLATE(
      "application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_SPREADSHEETML_SHEET(
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_MS_POWERPOINT("application/vnd.ms-powerpoint", "ppt", R.drawable.ic_microsoft_powerpoint),
  APPLICATION_VND_MS_POWERPOINT_ADDIN_MACROENABLED_12("application/vnd.ms-powerpoint.addin.macroEnabled.12", "ppam",
      R.drawable.ic_microsoft_powerpoint),
  APPLICATION_VND_MS_POWERPOINT_SLIDESHOW_MACROENABLED_12(
      "application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "ppsm", R.drawable.ic_microsoft_powerpoint),
  APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_PRESENTATIONML_SLIDESHOW(
      "application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx", R.drawable.ic_microsoft_powerpoint),
  APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_PRESENTATIONML_PRESENTATION(
      "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx", R.drawable.ic_microsoft_powerpoint),
  APPLICATION_VND_MS_POWERPOINT_TEMPLATE_MACROENABLED_12("application/vnd.ms-powerpoint.template.macroEnabled.12", "potm",
      R.drawable.ic_microsoft_powerpoint),
  APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_PRESENTATIONML_TEMPLATE(
      "application/vnd.openxmlformats-officedocument.presentationml.template", "potx", R.drawable.ic_microsoft_powerpoint),
  APPLICATION_RTF("application/rtf", "rtf", R.drawable.ic_document),

  TEXT_PLAIN("text/plain", "txt", R.drawable.ic_document),
  /**
   * CSV and the OpenDocument formats reuse the icon of the matching Office family.
   */
  TEXT_CSV("text/csv", "csv", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_OASIS_OPENDOCUMENT_SPREADSHEET("application/vnd.oasis.opendocument.spreadsheet", "ods", R.drawable.ic_microsoft_excel),
  APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT("application/vnd.oasis.opendocument.text", "odt", R.drawable.ic_microsoft_word),
  APPLICATION_VND_OASIS_OPENDOCUMENT_PRESENTATION("application/vnd.oasis.opendocument.presentation", "odp", R.drawable.ic_microsoft_powerpoint),

  TEXT_XML("text/xml", "xml", R.drawable.ic_document),
  TEXT_CALENDAR("text/calendar", "ics", R.drawable.ic_document),

  /**
   * HashMap accepts a null key, so fromExtension(null) returns this constant. Callers reading
   * drawableResource must allow for null.
   */
  APPLICATION_OCTET_STREAM("application/octet-stream", null, null);

  /**
   * Keys are exact strings, so lookups are case-sensitive: "PDF" or "Application/PDF" returns
   * null.
   */
  private static final HashMap<String, KwiltMimeType> extensionToMimeType = new HashMap<String, KwiltMimeType>();
  private static final HashMap<String, KwiltMimeType> mimeTypeStringToMimeType = new HashMap<String, KwiltMimeType>();

  @Nonnull public final String mimeType;
  @Nullable public final String extension;
  /**
   * This is an Integer rather than an int so the octet-stream entry can carry no icon.
   */
  @Nullable public final Integer drawableResource;

  static {
    // The maps are declared above this block and initialise first; if they were moved below it,
    // these puts would hit null fields.
    for (KwiltMimeType t : values()) {
      extensionToMimeType.put(t.extension, t);
      mimeTypeStringToMimeType.put(t.mimeType, t);
    }
  }

  KwiltMimeType(@Nonnull String mimeType, @Nullable String extension, @Nullable Integer drawableResource) {
    this.mimeType = mimeType;
    this.extension = extension;
    this.drawableResource = drawableResource;
  }

  @Nullable
  public static KwiltMimeType fromExtension(@Nullable String extension) {
    // For example, "docx" gives the wordprocessingml document type, "xyz" gives null, and null
    // gives APPLICATION_OCTET_STREAM.
    return extensionToMimeType.get(extension);
  }

  @Nullable
  public static KwiltMimeType fromString(@Nullable String mimeTypeString) {
    // Parameters are not stripped, so "text/csv" gives TEXT_CSV but "text/plain; charset=utf-8"
    // gives null.
    return mimeTypeStringToMimeType.get(mimeTypeString);
  }
}
