/*
 * Two helper objects: Random builds random strings, digit strings, numbers, formatted dates,
 * times, date-times and UUIDs, and Util handles Base64 and hex id conversion, moves dates and
 * times backward by amount/unit strings, and reads or formats ZonedDateTime and Duration values.
 * The random date and time methods differ only in their pattern and all draw on the private
 * randomDate and randomTime. The sub methods parse their input with the same pattern they format
 * with, so the input text must match fmt. The subCurrent variants format the current moment with
 * fmt and feed that text back into the matching sub method.
 */
package io.utils

import java.nio.charset.Charset
import java.time.{DayOfWeek, Duration, LocalDate, LocalDateTime, LocalTime, OffsetTime, Year, ZoneId, ZoneOffset, ZonedDateTime}
import java.time.format.DateTimeFormatter
import java.util.{Base64, UUID}

object Random {
  /**
   * Returns n random characters from scala.util.Random, not limited to letters or digits.
   */
  def genString(n: Int): String = {
    scala.util.Random.nextString(n)
  }

  /**
   * Each of the n positions is an independent digit from 0 to 9, so the result can start with
   * zeros, unlike genNum.
   */
  def genNumString(n: Int): String = {
    (1 to n).map(_ => scala.util.Random.nextInt(10).toString()).mkString
  }

  /**
   * Picks a value in [10^(n-1), 10^n - 1); for n = 3, min is 100, max is 999, and nextFloat in [0,
   * 1) gives a Long from 100 to 998.
   */
  def genNum(n: Int): Long = {
    val min = Math.pow(10, n - 1)
    val max = (min * 10) - 1
    (scala.util.Random.nextFloat() * (max - min) + min).toLong
  }

  def genDate(): String = {

    val date = randomDate
    val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
    date.format(formatter)

  }

  def genDate(format: String): String = {

    val date = randomDate
    val formatter = DateTimeFormatter.ofPattern(format)
    date.format(formatter)

  }

  def genTime(): String = {

    val time = randomTime
    val formatter = DateTimeFormatter.ofPattern("HH:mm")
    time.format(formatter)

  }

  def genTime(format: String): String = {

    val time = randomTime
    val formatter = DateTimeFormatter.ofPattern(format)
    time.format(formatter)

  }

  /**
   * Hours run from 0 to 23 and minutes and seconds from 0 to 59, and nanos stay below 1,000,000,
   * so the fraction is always under one millisecond.
   */
  private def randomTime = {

    val hours = scala.util.Random.nextInt(24)
    val mins = scala.util.Random.nextInt(60)
    val secs = scala.util.Random.nextInt(60)
    val nanos = scala.util.Random.nextInt(1000000)
    LocalTime.of(hours, mins, secs, nanos)

  }

  private def randomDate = {

    // Years run from 1950 to 2049, and the day-of-year bound follows the leap rule, so ofYearDay
    // always gets a valid day (1–366 or 1–365).
    val year = 1950 + scala.util.Random.nextInt(100)
    val day = (if (Year.isLeap(year)) scala.util.Random.nextInt(366) else scala.util.Random.nextInt(365)) + 1
    LocalDate.ofYearDay(year, day)

  }

  def genDateTime(): String = {

    // Attaching the system default zone gives the value an offset, which pattern letters such as Z
    // need; a bare LocalDateTime cannot format them.
    val dateTime = LocalDateTime.of(randomDate, randomTime).atZone(ZoneId.systemDefault())
    val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy'T'HH:mm:ssZ")
    dateTime.format(formatter)

  }

  def genDateTime(format: String): String = {

    val dateTime = LocalDateTime.of(randomDate, randomTime).atZone(ZoneId.systemDefault())
    val formatter = DateTimeFormatter.ofPattern(format)
    dateTime.format(formatter)

  }

  def genUUID(): String = UUID.randomUUID().toString

}

object Util {

  /**
   * Output looks like "14:05:09 +02:00"; the trailing space in the pattern separates the time from
   * the offset's text.
   */
  def currentTime: String = {
    val dtf = DateTimeFormatter.ofPattern("HH:mm:ss ")
    val now = ZonedDateTime.now()
    dtf.format(now) + now.getOffset
  }

  def base64decode(input: String): String = {
    val decoder = Base64.getDecoder
    // The bytes become a String in the platform default charset.
    new String(decoder.decode(input))
  }

  def base64decode(input: String, charsetName: String): String = {
    val decoder = Base64.getDecoder
    new String(decoder.decode(input), charsetName)
  }

  def base64encode(input: String): String = {
    val encoder = Base64.getEncoder
    encoder.encodeToString(input.getBytes())
  }

  def base64encode(input: String, charsetName: String): String = {
    val encoder = Base64.getEncoder
    encoder.encodeToString(input.getBytes(Charset.forName(charsetName)))
  }

  /**
   * These overloads cast both arguments to String, so any other runtime type throws
   * ClassCastException.
   */
  def base64encode(a: Any, cod: Any): String = base64encode(a.asInstanceOf[String], cod.asInstanceOf[String])

  def base64decode(a: Any, cod: Any): String = base64decode(a.asInstanceOf[String], cod.asInstanceOf[String])

  def rqUidToMsgId(input: String): String = {
    val decoder = Base64.getDecoder
    // The Base64 bytes are turned into text by StrUtils.asHex.
    StrUtils.asHex(decoder.decode(input))
  }

  def msgIdToRqUid(input: String): String = {

    val encoder = Base64.getEncoder

    // An optional "ID:" prefix is removed before the hex text is turned into bytes.
    val msgIdBytes = StrUtils.hexToBytes(input.stripPrefix("ID:"))

    encoder.encodeToString(msgIdBytes)
  }

  // sub is a sequence of amount/unit pairs (e.g. "1d2m"); each amount is subtracted for its unit
  def subDate(deb: String, sub: String, fmt: String): String = {

    // deb must be an ISO date such as "2024-03-15".
    val date = LocalDate.parse(deb)
    // For sub "1d2m", splitting on digits gives "", "d", "m", so the keys are d and m; splitting
    // on letters gives "1", "2", which negate to -1 and -2. The two lists pair by position, and
    // toMap keeps the last value for a repeated unit.
    val keys = sub.split("[0-9]").filter(!_.isEmpty).map(s => s.charAt(0))
    val vals = sub.split("[a-z]").filter(!_.isEmpty).map(s => -s.toLong)
    val args = keys.zip(vals).toMap
    date.plusDays(args.getOrElse('d', 0)).plusMonths(args.getOrElse('m', 0)).plusYears(args.getOrElse('y', 0))
      .format(DateTimeFormatter.ofPattern(fmt))

  }

  def subDateTime(deb: String, sub: String, fmt: String): String = {

    val date =
      // A pattern ending in offset or zone letters (x, X, Z, O) is parsed with its zone; any other
      // pattern is read as local time in the system default zone.
      if (fmt.matches(".*[xXZO]{1,9}"))
        ZonedDateTime.parse(deb, DateTimeFormatter.ofPattern(fmt))
      else
        LocalDateTime.parse(deb, DateTimeFormatter.ofPattern(fmt)).atZone(ZoneId.systemDefault())

    val keys = sub.split("[0-9]").filter(!_.isEmpty).map(s => s.charAt(0))
    // Units are case-sensitive: M means months and m means minutes, so "2h30m" subtracts 2 hours
    // and 30 minutes. Unknown letters are ignored.
    val vals = sub.split("[a-zA-Z]").filter(!_.isEmpty).map(s => -s.toLong)
    val args = keys.zip(vals).toMap
    date
      .plusDays(args.getOrElse('d', 0))
      .plusMonths(args.getOrElse('M', 0))
      .plusYears(args.getOrElse('y', 0))
      .plusHours(args.getOrElse('h', 0))
      .plusMinutes(args.getOrElse('m', 0))
      .plusSeconds(args.getOrElse('s', 0))
      .plusNanos(args.getOrElse('n', 0))
      .format(DateTimeFormatter.ofPattern(fmt))

  }

  def subTime(deb: String, sub: String, fmt: String): String = {

    val date =
      if (fmt.matches(".*[xXZO]{1,9}"))
        OffsetTime.parse(deb, DateTimeFormatter.ofPattern(fmt))
      else
        // A time without an offset gets the system's current offset. Only the units h, m, s and n
        // have effect here.
        LocalTime.parse(deb, DateTimeFormatter.ofPattern(fmt)).atOffset(ZonedDateTime.now().getOffset)

    val keys = sub.split("[0-9]").filter(!_.isEmpty).map(s => s.charAt(0))
    val vals = sub.split("[a-zA-Z]").filter(!_.isEmpty).map(s => -s.toLong)
    val args = keys.zip(vals).toMap
    date
      .plusHours(args.getOrElse('h', 0))
      .plusMinutes(args.getOrElse('m', 0))
      .plusSeconds(args.getOrElse('s', 0))
      .plusNanos(args.getOrElse('n', 0))
      .format(DateTimeFormatter.ofPattern(fmt))

  }

  def subCurrentDate(sub: String, fmt: String): String = {
    subDate(LocalDate.now.toString, sub, fmt)
  }

  def subCurrentDateTime(sub: String, fmt: String): String = {
    // The current moment passes through fmt, so fields the pattern lacks, such as seconds, are
    // lost before subtraction.
    subDateTime(LocalDateTime.now().atZone(ZoneId.systemDefault).format(DateTimeFormatter.ofPattern(fmt)), sub, fmt)
  }

  def subCurrentTime(sub: String, fmt: String): String =
    subTime(OffsetTime.now().format(DateTimeFormatter.ofPattern(fmt)), sub, fmt)

  def currentDateTimeWithTimeZone(pat: String = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"): String = {
    val dateTime = LocalDateTime.now().atZone(ZoneId.systemDefault())
    val formatter = DateTimeFormatter.ofPattern(pat)

    dateTime.format(formatter)
  }

  def now(): ZonedDateTime = {
    LocalDateTime.now().atZone(ZoneId.systemDefault())
  }

  /**
   * The local wall-clock reading is labelled with the given offset without being shifted, giving
   * an id such as "UTC+03:00".
   */
  def now(offset: Int): ZonedDateTime = {
    LocalDateTime.now().atZone(ZoneId.ofOffset("UTC", ZoneOffset.ofHours(offset)))
  }

  def now(zn: String): ZonedDateTime = {
    LocalDateTime.now().atZone(ZoneId.of(zn))
  }

  def now(offset: Duration): ZonedDateTime = {
    // The Duration is split into whole hours and the minute and second remainders; PT5H30M gives
    // 5, 30 and 0.
    LocalDateTime.now().atZone(ZoneId.ofOffset(
      "UTC",
      ZoneOffset.ofHoursMinutesSeconds(offset.toHours.toInt, (offset.toMinutes % 60).toInt, (offset.getSeconds % 60).toInt)
    ))
  }

  def format(dateTime: ZonedDateTime, pat: String = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"): String = {
    val formatter = DateTimeFormatter.ofPattern(pat)
    dateTime.format(formatter)
  }

  def getDayOfMonth(dateTime: ZonedDateTime): Int = {
    dateTime.getDayOfMonth
  }

  def getDayOfWeek(dateTime: ZonedDateTime): DayOfWeek = {
    dateTime.getDayOfWeek
  }

  def getHour(dateTime: ZonedDateTime): Int = {
    dateTime.getHour
  }

  def getMinute(dateTime: ZonedDateTime): Int = {
    dateTime.getMinute
  }

  def getMonth(dateTime: ZonedDateTime): Int = {
    dateTime.getMonthValue
  }

  def getNano(dateTime: ZonedDateTime): Int = {
    dateTime.getNano
  }

  def getOffset(dateTime: ZonedDateTime): Duration = {
    // An offset of +02:00 becomes PT2H.
    Duration.ofSeconds(dateTime.getOffset.getTotalSeconds)
  }

  def getSecond(dateTime: ZonedDateTime): Int = {
    dateTime.getSecond
  }

  def getYear(dateTime: ZonedDateTime): Int = {
    dateTime.getYear
  }

  def getZone(dateTime: ZonedDateTime): String = {
    dateTime.getZone.getId
  }

  def getNano(d: Duration): Int = {
    d.getNano
  }

  def getSeconds(d: Duration): Long = {
    d.getSeconds
  }

  def toNanos(d: Duration): Long = {
    d.toNanos
  }

  def toSeconds(d: Duration): Long = {
    // Whole seconds come from milliseconds by integer division, so any fraction is dropped.
    d.toMillis / 1000
  }

  def toDays(d: Duration): Long = {
    d.toDays
  }

  def toHours(d: Duration): Long = {
    d.toHours
  }

  def toMillis(d: Duration): Long = {
    d.toMillis
  }

  // This function returns a date using a pattern
  def parse(str: String, pat: String="yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"): ZonedDateTime = {
    // str must carry the zone or offset the pattern asks for; with the default pattern, output
    // from format can be parsed back.
    val formatter = DateTimeFormatter.ofPattern(pat)
    ZonedDateTime.parse(str, formatter)
  }

}
