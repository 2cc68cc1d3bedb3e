/*
 * Handles the status broadcast that PackageInstaller sends for an app update. It either opens the
 * system confirmation screen or records the outcome in the static
 * DalletoUpdateModule.installState, and on abort or failure it drops the resumeAfterUpdate flag
 * from the dalleto.update preferences. UpdateReplacedReceiver reads that flag after the new
 * package is installed, so only a successful install keeps it.
 */
package com.dalleto.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import unnamed.IntentExtras;

/**
 * Получает результат системной установки обновления.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast with no status defaults to STATUS_FAILURE and ends up in the default branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Установке нужно подтверждение пользователя — открываем системный экран.
            Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? IntentExtras.getExtraIntent(intent)
                    : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                // activity; installState is left unchanged on this path.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                DalletoUpdateModule.installState = "idle";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // Отменил подтверждение — не ошибка.
                DalletoUpdateModule.installState = "aborted";
                // Отмена снимает и флаг возврата туннеля после обновления.
                context.getSharedPreferences("dalleto.update", Context.MODE_PRIVATE).edit()
                        .remove("resumeAfterUpdate").apply();
                break;
            default:
                Log.w("DalletoUpdate", "update: installer said " + status);
                DalletoUpdateModule.installState = "failure";
                // Установка не состоялась — флаг возврата туннеля тоже снимаем.
                context.getSharedPreferences("dalleto.update", Context.MODE_PRIVATE).edit()
                        .remove("resumeAfterUpdate").apply();
                break;
        }
    }
}
