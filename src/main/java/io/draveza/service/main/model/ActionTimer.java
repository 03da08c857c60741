package io.draveza.service.main.model;

import android.content.Context;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.diagnostics.ApiRegistry;

public class ActionTimer {

    private boolean initialized = false;

    private int type;
    private long expiry;
    private String pattern;
    private int[] steps;

    /**
     * For type 2 the expiry becomes an absolute time: 60000 given at time T becomes T + 60000 ms.
     * Other types keep the raw value.
     */
    public ActionTimer(String pattern, int type, long expiry){
        this.type = type;
        if(this.type == 2){
            this.expiry = System.currentTimeMillis() + expiry;
        }else{
            this.expiry = expiry;
        }
        setPattern(pattern);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void save(Context context) {
        ApiRegistry.getInstance(context).save(this);
    }

    /**
     * Maps o, w and x to 1, 2 and 3, and any other char to 0, so "ox?" gives [1, 3, 0]. An empty
     * pattern leaves steps as it was, and null throws.
     */
    public void setPattern(String pattern) {
        initialized = true;
        this.pattern = pattern;
        if(this.pattern.length() > 0){
            this.steps = new int[pattern.length()];
            for(int i = 0 ; i < pattern.length() ; i++ ){
                if(pattern.charAt(i) == 'o'  ){
                    steps[i] = 1;
                }else if(pattern.charAt(i) == 'w'  ){
                    steps[i] = 2;
                }else if(pattern.charAt(i) == 'x'  ){
                    steps[i] = 3;
                }
            }
        }
    }

    /**
     * Type 1 counts expiry down once per unforced tick and drops to type 0 on reaching 0; a start
     * at 0 or below never reaches it. Type 3 drops to 0 once versionCode exceeds expiry.
     */
    public void tick(boolean force){
        if(!force && getType() == 1){
            expiry --;
            if(expiry == 0){
                setType(0);
            }
        }else if(getType() == 3){
            if(DeviceInfo.getInstance().versionCode.intValue() > getExpiry()){
                setType(0);
                expiry = 0;
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getType() {
        return type;
    }

    /**
     * Out-of-range indexes and unset steps give 0; a negative index throws.
     */
    public int getStep(int index) {
        return steps != null && (steps.length > index) ? steps[index] : 0;
    }

    public String getPattern() {
        return pattern;
    }

    public long getExpiry() {
        return expiry;
    }

}
