/*
 * Shows a dialog explaining when step totals are read from Health Connect and how saved totals are
 * kept, and closes the activity once the dialog goes away.
 */
package local.habitstrack.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.util.Locale;

/**
 * Explains how step counts are read from Health Connect and stored; the
 * activity finishes when the dialog is dismissed.
 */
public final class StepPrivacy extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The language follows only the device locale: Chinese text for "zh" and English for
        // everything else.
        final boolean zh = "zh".equals(Locale.getDefault().getLanguage());
        // OK has no listener and just dismisses the dialog; that dismissal, like back or an
        // outside tap, triggers finish so no blank activity is left behind.
        new AlertDialog.Builder(this)
            .setTitle(zh ? "HabitTap 与步数" : "HabitTap and your steps")
            .setMessage(zh
                ? "只有你轻点读取步数时，HabitTap 才会向 Health Connect 请求今天零点至今的步数合计。应用不会在后台读取或向 Health Connect 写入。\n\n确认后，步数会替换该习惯当天的总量，保存在本机。你选择的桌面小组件、备份和分享图可能包含已保存的总量。HabitTap 不会上传或出售你的步数。\n\n你可在习惯日历将当天总量改为 0 来清除记录，在系统的 Health Connect 设置中撤销权限。撤销权限不会删除已保存的记录。"
                : "Only when you ask, HabitTap reads the total steps since local midnight from Health Connect. It never reads in the background or writes to Health Connect.\n\nAfter confirmation, this replaces today's total for the selected habit on this device. Widgets, backups and share images you choose may include saved totals. HabitTap does not upload or sell your steps.\n\nSet a day's total to zero in the habit calendar to clear it. Revoke access in Health Connect settings. Revoking access leaves saved records intact.")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener(dialog -> finish())
            .show();
    }
}
