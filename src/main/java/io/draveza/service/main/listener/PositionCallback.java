package io.draveza.service.main.listener;

/**
 * Single-method callback that receives an int position; no range is checked here.
 */
public interface PositionCallback
{
    public void onPosition(int position);
}
