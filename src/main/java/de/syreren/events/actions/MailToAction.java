/*
 * Registers an action that turns the event parameter into a mail draft. perform parses the
 * parameter with the nested MailParameter and passes its recipients, subject and body to
 * Mail.sendMail with the event's context. MailParameter reads either a JSON object or a
 * slash-separated string. If the parameter is null, every field keeps its empty default.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.Mail;
import de.syreren.utils.context.EventContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;

/**
 * Sendet Entwurf für eine E-Mail mit den angegebenen Parametern.
 */
public class MailToAction implements Action
{
	/**
	 * Registriere Action im {@link AFEventHandling}
	 */
	public static void init()
	{
		AFEventHandling.registerAction(AFDefaultAction.mailTo, new MailToAction());
	}
	
	@Override
	public void perform(final EventContext context) throws ActivityNotFoundException
    {
		
		MailParameter param=new MailParameter(context.getParameter());
		Mail mail=new Mail(param.to,param.cc,param.bcc,param.subject,param.content,null);
		Mail.sendMail(context.getCtx(), mail);
    }
	
	/**
	 * Parse die Mailparameter aus einem JSON oder einem "/" getrennten String.
	 */
	static class MailParameter
	{
		String to="";
		String cc="";
		String bcc="";
		String subject="";
		String content="";
		
		MailParameter(String parameter)
		{
			if( parameter!=null )
			{
				// A leading brace selects the JSON format. If parsing or a key lookup throws
				// JSONException, control falls through to the slash format below, and fields
				// already read from JSON may stay set.
				if( parameter.startsWith("{") )
				{
					AFJSONObject json=null;
					try 
					{
						json = new AFJSONObject(parameter);
						to=json.getString("to");
						cc=json.getString("cc");
						bcc=json.getString("bcc");
						subject=json.getString("subject");
						content=json.getString("content");
						return;
					} 
					catch (JSONException e) 
					{
						//Kein JSON - Probiere String-Erkennung
					}
					
				} 
				
				String[] p=parameter.split("/",3);
				to=p.length>0?p[0]:null;
				if( p.length>1 )
				{
					try
					{
						// A malformed percent escape leaves the subject, and below it the content,
						// at its empty default instead of failing.
						subject=URLDecoder.decode(p[1], "UTF-8");
					}
					catch(UnsupportedEncodingException | IllegalArgumentException e){}
				}
				if( p.length>2 )
				{
					try
					{
						content=URLDecoder.decode(p[2], "UTF-8");
					}
					catch(UnsupportedEncodingException | IllegalArgumentException e){}
				}
			}
		}
		
	}

}
