/*
 * Returns the fixed widget and notification texts in Korean, English, Japanese or Chinese, chosen
 * from AppStore.locale each time a string is requested. Every string method passes its four
 * translations to pick, and before also builds a reminder-offset phrase from a minute count.
 */
package app.patchwork.radar;

import android.content.Context;

public final class Words {
    public static String pick(Context context, String ko, String en, String ja, String zh) {
        // Any locale other than en, ja or zh, including an empty one, falls back to the Korean
        // text.
        switch (AppStore.locale(context)) { case "en": return en; case "ja": return ja; case "zh": return zh; default: return ko; }
    }
    public static String start(Context c){return pick(c,"시작","Starts","開始","开始");}
    public static String end(Context c){return pick(c,"종료","Ends","終了","结束");}
    public static String refresh(Context c){return pick(c,"새로고침","Refresh","更新","刷新");}
    public static String reminders(Context c){return pick(c,"일정 알림","Schedule reminders","予定の通知","日程提醒");}
    public static String broadcasts(Context c){return pick(c,"내 게임 공식 방송","My games broadcasts","マイゲームの公式配信","我的游戏官方直播");}
    public static String test(Context c){return pick(c,"알림이 정상적으로 표시됩니다.","Notifications are working.","通知が正常に表示されています。","通知已正常显示。");}
    public static String empty(Context c){return pick(c,"앱 설정에서 관심 게임을 선택하세요.","Choose games in App settings.","アプリ設定でゲームを選択してください。","请在应用设置中选择游戏。");}
    public static String none(Context c){return pick(c,"확인된 현재·예정 일정이 없습니다.","No confirmed current or upcoming schedules.","確認済みの開催中・今後の予定はありません。","暂无已确认的当前或未来日程。");}
    public static String stale(Context c){return pick(c,"앱을 열어 최신 일정을 동기화하세요.","Open the app to sync current schedules.","アプリを開いて最新の予定を同期してください。","请打开应用同步最新日程。");}
    public static String last(Context c){return pick(c,"갱신","Updated","更新","更新");}
    public static String retry(Context c){return pick(c,"다시 연결","Retry","再試行","重试");}
    public static String offline(Context c){return pick(c,"사이트에 연결할 수 없습니다.","Cannot connect to the site.","サイトに接続できません。","无法连接网站。");}
    /**
     * At 1440 minutes or more the value is whole days, otherwise whole hours, both by integer
     * division. So 2880 gives 2 days, 90 gives 1 hour and 30 gives 0 hours. The unit word and the
     * sentence are both picked per locale, and only English puts a space between the number and
     * the unit.
     */
    public static String before(Context c, int minutes){int value=minutes>=1440?minutes/1440:minutes/60; String unit=pick(c,minutes>=1440?"일":"시간",minutes>=1440?"days":"hours",minutes>=1440?"日":"時間",minutes>=1440?"天":"小时"); return pick(c,"종료 "+value+unit+" 전",value+" "+unit+" before end","終了"+value+unit+"前","结束前"+value+unit);}
}
