package app.machine;

/**
 * 機種イベント
 */
public enum MachineEvent {
    /** ベットボタン押下 */
    START_BET(67),
    /** 抽籤(リプレイ適用) */
    START_REEL_REP(68),
    /** 抽籤(リプレイ非適用) */
    START_REEL_BET(69),
    /** 停止(リプレイ適用) */
    STOP_REEL_REP(70),
    /** 停止(リプレイ非適用) */
    STOP_REEL_BET(71),
    /** BB発動 1 */
    START_BB_01(72),
    /** BB発動 2 */
    START_BB_02(73),
    /** BB発動 3 */
    START_BB_03(74),
    /** RB発動 */
    START_RB(75),
    /** AT発動 */
    START_AT(76),
    /** BB終了 */
    END_BB(77),
    /** RB終了 */
    END_RB(78),
    /** AT終了 */
    END_AT(79),
    /** モーニング 1 */
    MORNING_OFF_1(97),
    /** モーニング 2 */
    MORNING_OFF_2(98),
    /** モーニング 3 */
    MORNING_OFF_3(99),
    /**
     * Codes 72 to 76 and 77 to 79 must stay contiguous, because GameRenderer tests those ranges by
     * code.
     */
    ;

    private final int code;

    private MachineEvent(int code) {
        this.code = code;
    }

    /**
     * 固有IDを取得する
     *
     * @return 固有ID
     */
    public int getCode() {
        return this.code;
    }

    /**
     * 固有IDから機種イベントを取得する
     * @param code 固有ID
     * @return 機種イベント
     */
    public static MachineEvent fromCode(int code) {
        // This is a linear scan over all values. It returns null for an unknown code, so callers
        // must check the result.
        for (MachineEvent me : MachineEvent.values()) {
            if (me.getCode() == code) {
                return me;
            }
        }
        return null;
    }
}
