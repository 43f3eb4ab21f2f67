/*
 * A Simple XML transform that reads and writes dates as "yyyy-MM-dd HH:mm:ss Z" with US locale.
 * One formatter instance is shared by both directions.
 */
package ch.nth.cityhighlights.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.transform.Transform;

public class DateFormatTransformer implements Transform<Date> {

	DateFormat formatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

	@Override
	public Date read(String value) throws Exception {
		return formatFrom.parse(value);
	}

	@Override
	public String write(Date value) throws Exception {
		return formatFrom.format(value);
	}

}
