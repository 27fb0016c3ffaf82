/*
 * Turns numeric message codes into fixed, user-facing text, in Russian when the device language is
 * Russian and in English otherwise. It also builds small read-only parameter maps with fixed keys.
 * localizedMessage reads the default locale and passes the code to one of two parallel lookup
 * tables, russianMessage or englishMessage. Both tables accept only codes 1 through 26 and throw
 * for any other code. The object holds no state, so its members can be called in any order.
 */
package app.core.util

import java.util.Locale

object ErrorMessages {

    /**
     * The locale is read again on every call, so a language change takes effect on the next
     * message. Only the exact language code "ru" picks Russian. For example, the locale ru_RU
     * gives "ru" and uses the Russian table, while uk_UA gives "uk" and falls back to English.
     */
    @JvmStatic
    fun localizedMessage(code: Int): String {
        return when (Locale.getDefault().language) {
            "ru" -> russianMessage(code)
            else -> englishMessage(code)
        }
    }

    /**
     * Codes are grouped by blank lines by topic: service and storage (1–3), VPN connection (4–7),
     * ads and VPN access (8–16), and support, sharing and invitations (17–26). Codes 25 and 26 are
     * confirmations rather than errors. Each code must have the same meaning here as in
     * englishMessage, because localizedMessage can pick either table for the same code.
     */
    @JvmStatic
    fun russianMessage(code: Int): String {
        // Any code outside 1–26, including 0 and negative values, reaches the else branch and
        // throws NullPointerException, so callers must pass only codes listed here.
        return when (code) {
            1 ->
                "Не удалось связаться с сервисом. Проверьте интернет и попробуйте ещё раз."
            2 ->
                "Сервис временно недоступен. Попробуйте чуть позже."
            3 ->
                "Не удалось сохранить данные. Перезапустите приложение и попробуйте ещё раз."

            4 ->
                "Не удалось подключиться. Проверьте интернет и попробуйте ещё раз."
            5 ->
                "Готовим подключение. Попробуйте ещё раз чуть позже."
            6 ->
                "Чтобы подключиться, разрешите создание VPN в системном окне."
            7 ->
                "Время VPN закончилось или доступ приостановлен. Вернитесь на главный экран."

            8 ->
                "Реклама сейчас недоступна. Попробуйте чуть позже."
            9 ->
                "Время просмотра истекло. Вернитесь на главный экран и попробуйте ещё раз."
            10 ->
                "Не удалось сохранить просмотр. Попробуйте ещё раз."
            11 ->
                "Не удалось подтвердить доступ к VPN. Нажмите ещё раз — повторный просмотр не нужен."
            12 ->
                "Сейчас это действие недоступно. Попробуйте позже или напишите в поддержку."
            13 ->
                "Действие уже выполнено или пока недоступно."
            14 ->
                "Не удалось найти данные. Попробуйте ещё раз позже."
            15 ->
                "Досмотрите рекламу до конца, чтобы получить доступ к VPN."
            16 ->
                "Лимит попыток исчерпан. Попробуйте позже."

            17 ->
                "Опишите проблему чуть подробнее."
            18 ->
                "Сообщение слишком длинное. Сократите его и попробуйте ещё раз."
            19 ->
                "Контакт слишком длинный. Укажите email или имя в Telegram."
            20 ->
                "Не удалось открыть ссылку. Попробуйте позже."
            21 ->
                "Не удалось поделиться. Попробуйте ещё раз."
            22 ->
                "Не удалось отправить сообщение. Проверьте интернет и попробуйте ещё раз."
            23 ->
                "Не удалось загрузить приглашения. Проверьте интернет и попробуйте ещё раз."
            24 ->
                "Код не найден или уже использован. Проверьте его и попробуйте ещё раз."
            25 ->
                "Сообщение отправлено. Мы постараемся помочь."
            26 ->
                "Код применён."
            else ->
                throw NullPointerException()
        }
    }

    /**
     * This table mirrors russianMessage code by code. When a code is added or changed, update both
     * tables together, or one language will throw or show a different meaning.
     */
    @JvmStatic
    fun englishMessage(code: Int): String {
        // Unlisted codes throw NullPointerException here too, exactly as in the Russian table.
        return when (code) {
            1 ->
                "Could not reach the service. Check your internet connection and try again."
            2 ->
                "The service is temporarily unavailable. Please try again later."
            3 ->
                "Could not save your data. Restart the app and try again."

            4 ->
                "Could not connect. Check your internet connection and try again."
            5 ->
                "Getting your connection ready. Please try again shortly."
            6 ->
                "Allow the VPN connection in the system dialog to connect."
            7 ->
                "Your VPN time has ended or access is paused. Return to the home screen."

            8 ->
                "Ads are unavailable right now. Please try again later."
            9 ->
                "This viewing session has expired. Return to the home screen and try again."
            10 ->
                "Could not save the completed view. Please try again."
            11 ->
                "Could not confirm your VPN access. Tap again; you do not need to watch another ad."
            12 ->
                "This action is unavailable right now. Try later or contact support."
            13 ->
                "This action is already complete or is not available yet."
            14 ->
                "Could not find the requested information. Please try again later."
            15 ->
                "Watch the ad to the end to get VPN access."
            16 ->
                "Too many attempts. Please try again later."

            17 ->
                "Please describe the problem in a little more detail."
            18 ->
                "Your message is too long. Shorten it and try again."
            19 ->
                "Your contact is too long. Enter an email or Telegram username."
            20 ->
                "Could not open the link. Please try again later."
            21 ->
                "Could not share. Please try again."
            22 ->
                "Could not send your message. Check your internet connection and try again."
            23 ->
                "Could not load invitations. Check your internet connection and try again."
            24 ->
                "This code was not found or has already been used. Check it and try again."
            25 ->
                "Message sent. We will do our best to help."
            26 ->
                "Invitation code applied."
            else ->
                throw NullPointerException()
        }
    }

    /** Puts the entry's value under [mapKey]; like Map.ofEntries, a null key or value throws. Returns the previous value. */
    @JvmStatic
    fun putEntry(key: Any?, entry: Map.Entry<*, *>, map: HashMap<Any?, Any?>, mapKey: Any?): Any? {
        // The key is only checked for null and is never stored; the value goes into the map under
        // mapKey. A null key fails before the value is checked, and either null check fails before
        // put, so a failing call leaves the map unchanged.
        java.util.Objects.requireNonNull(key)
        return map.put(mapKey, java.util.Objects.requireNonNull(entry.value))
    }

    /**
     * Kotlin string concatenation turns null into the text "null", so prefixed(null, "id:")
     * returns "id:null" rather than throwing.
     */
    @JvmStatic
    fun prefixed(value: Any?, prefix: String): String = prefix + value

    /**
     * The Long is boxed into the map as the only entry under "duration_ms". For example, 1500
     * gives {duration_ms=1500}.
     */
    @JvmStatic
    fun durationParams(durationMs: Long): Map<String, Any> = mapOf("duration_ms" to durationMs)

    /**
     * Every call builds a new read-only single-entry map whose fixed "state" value is "connected".
     */
    @JvmStatic
    fun syncConnectedParams(): Map<String, Any> = mapOf("state" to "connected")

    /**
     * This is the counterpart of syncConnectedParams, with the same "state" key set to
     * "unavailable".
     */
    @JvmStatic
    fun syncUnavailableParams(): Map<String, Any> = mapOf("state" to "unavailable")

    /** Parameters of a successful referral_action. */
    @JvmStatic
    fun actionOutcomeMap(action: String): Map<String, Any> = mapOf("action" to action, "outcome" to "success")
}
