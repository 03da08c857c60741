package io.draveza.service.main.model;

import android.app.Activity;

/**
 * 모든 필요한 이벤트 타겟의 정보는 이 모델에 저장
 */
public class ActivityTarget {
    /**
     * Both fields are set once in the constructor and have no setters; either may be null.
     */
    private Activity activity;
    private String label;

    public ActivityTarget(Activity activity, String label){
        this.activity = activity;
        this.label = label;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getLabel() {
        return label;
    }

}
