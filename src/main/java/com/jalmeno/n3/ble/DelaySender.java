/*
 * Debounces commands: each AddCommand buffers a command and, if no timer is pending, starts a
 * one-shot 200 ms timer. When the timer fires, only the most recent buffered command is passed to
 * the CommandSender, the rest are discarded and the timer is cancelled, so the next AddCommand
 * opens a new window. For example, commands added at 0, 50 and 150 ms produce one send, of the
 * third.
 */
package com.jalmeno.n3.ble;

import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// 功    能    缓冲指令，只发送最后一条
public class DelaySender {
    private ArrayList<int[]> commandBuffer = new ArrayList<>();
    private CommandSender commandSender;
    private Timer timer;
    private TimerTask timerTaskCheckBuffer;
    public boolean running;

    public DelaySender(CommandSender commandSender) {
        this.commandSender = commandSender;
    }

    /**
     * Converts each signed byte to 0..255, e.g. (byte)0xF0 becomes 240 rather than -16.
     */
    public void AddCommand(byte[] value) {
        int[] integer_values = new int[value.length];
        for (int i = 0; i < value.length; i++)
            integer_values[i] = value[i] & 0xff;
        AddCommand(integer_values);
    }
    // Synchronized with the timer task, so a command added while it sends is neither cleared unsent
    // nor left without a timer.
    public synchronized void AddCommand(int[] value) {

        commandBuffer.add(value);
        if (running == false) {
            // 1. 启动状态锁
            running = true;
            // 2. 设置 Timer
            timer = new Timer();
            timerTaskCheckBuffer = new TimerTask(){
                public void run() {
                    synchronized (DelaySender.this) {
                        // 3. 发送
                        Log.d("TAG", "准备发送缓冲，现在缓冲有数据："+commandBuffer.size());
                        // The buffer holds at least the command that started this timer, because
                        // it is only ever cleared here.
                        commandSender.Send(commandBuffer.get(commandBuffer.size() - 1));
                        // 4. 清空缓冲
                        commandBuffer.clear();
                        // 5. 取消计时器
                        timer.cancel();
                        running = false;
                    }
                }
            };
            timer.schedule(timerTaskCheckBuffer, 200);
        }
    }
}
