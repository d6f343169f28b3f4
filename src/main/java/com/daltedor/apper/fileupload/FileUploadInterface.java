package com.daltedor.apper.fileupload;

import android.content.Context;
import android.content.Intent;

public interface FileUploadInterface {

    int REQUEST_FILE_CHOOSER = 10002;
    String EXTRA_FILE_CHOOSE_LIST = "com.daltedor.nuriwell.fileUpload.EXTRA_FILE_CHOOSE_LIST";
    String EXTRA_LIMIT_CHOICE_COUNT = "com.daltedor.nuriwell.fileUpload.EXTRA_LIMIT_CHOICE_COUNT";
    String EXTRA_IS_MULTI_SELECT = "com.daltedor.nuriwell.fileUpload.EXTRA_IS_MULTI_SELECT";

    /**
     * javascript 에서 이미지 선택후 업로드를 실행하기 위한 함수
     *
     * @param isMultiUpload 멀티 이미지업로드 허용
     * @param maxUploadCount 멀티이미지 업로드시 업로드 최대 허용 갯수
     * @param webPostRequestUrl 이미지 업로드 요청 URL
     * @param jsCallbackFunctionName 이미지 업로드 완료후 자바스크립트 callback
     * @param uploadParam 업로드 파라미터
     */
    void executeFileUpload(boolean isMultiUpload, int maxUploadCount, String webPostRequestUrl, String jsCallbackFunctionName, String uploadParam);

    void onSelectedFilePathList(Intent data);

    void cancelAll(Context context);

}
