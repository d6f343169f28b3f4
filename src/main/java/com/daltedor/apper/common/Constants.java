/*
 * Holds shared constants with no behaviour: a timeout, upload URLs and form field names, file type
 * labels, intent extra keys, activity request codes, a progress dialog id and two general
 * parameter keys.
 */
package com.daltedor.apper.common;

public class Constants {

  /* 서버 API 서버 연결 TimeOut 설정  */
  public static final int SETTING_SEARVER_API_TIMEOUT = 1000;

  //서버 요청 URL, 파라미터 정의
  public static final String FILE_UPLOAD_PAGE_URL = "http://files.example/apper/index.php";
  public static final String FILE_UPLOAD_REQUEST_URL = "http://files.example:8080/fileupload/blockstore/upload";
  public static final String HEADER_BOUNDARY = "----WebKitFormBoundaryH85BC2AJ54156wAL";
  public static final String PARAM_FILE_ARRAY = "upload_files";
  public static final String PARAM_FILE_HEAGER = "file_";
  public static final String PARAM_FILE_NAME_HEADER = "file_name_";

  public static final String FILE_TYPE_IMAGE = "image";
  public static final String FILE_TYPE_VIDEO = "video";
  public static final String FILE_TYPE_ETC = "etc";

  //인텐트 전달자 키 정의
  public static final String INTENT_EXTRA_KEY_IMAGE_SELECTOR = "com.daltedor.nuriwell.fileUpload.selectedFiles";
  /**
   * This key has the same text as the image selector key above, so an extra stored under one is
   * read back under the other.
   */
  public static final String INTENT_EXTRA_KEY_EXPLORER_SELECTOR = "com.daltedor.nuriwell.fileUpload.selectedFiles";
  public static final String INTENT_EXTRA_KEY_IMAGE_GALLERY = "com.daltedor.nuriwell.fileUpload.INTENT_EXTRA_KEY_IMAGE_GALLERY";
  public static final String INTENT_EXTRA_KEY_VIDEO_GALLERY = "com.daltedor.nuriwell.fileUpload.VIDEO_GALLERY";

  public static final String INTENT_EXTRA_KEY_UPLOAD_FILE_ID = "fileUploadId";

  //인텐트 요청 코드 정의 (> 0 ~ 0xFFFF)
  public static final int RUQUEST_CODE_EXPLORER_SELECTOR_ACTIVITY = 0xFF01;
  /**
   * The codes run consecutively from 0xFF01 to 0xFF08 and are all different, so a result handler
   * can tell from the code which screen replied.
   */
  public static final int RUQUEST_CODE_IMAGE_SELECTOR_ACTIVITY = 0xFF02;
  public static final int RUQUEST_CODE_IMAGE_GALLERY_ACTIVITY = 0xFF03;
  public static final int RUQUEST_CODE_VIDEO_GALLERY_ACTIVITY = 0xFF04;
  public static final int RUQUEST_CODE_QRCODE_READER_ACTIVITY = 0xFF05;
  public static final int RUQUEST_CODE_PAY_ACTIVITY = 0xFF06;
  public static final int RUQUEST_CODE_INPUT_FILE_NORMAL_REQUEST_ACTIVITY = 0xFF07;
  public static final int RUQUEST_CODE_INPUT_FILE_LOLLIPOP_REQUEST_ACTIVITY = 0xFF08;

  /************************************************************************************************/
  /* 1.작업진행상태 표시 다이얼로그 */
  public static final int PROGRESS_DIALOG_UPLOAD = 1;

  /**
   * General extra keys with no fixed meaning; the sender and the receiver must agree on what each
   * one carries.
   */
  public static final String INTENT_EXTRA_KEY_PARAM0 = "param0";
  public static final String INTENT_EXTRA_KEY_PARAM1= "param1";

}
