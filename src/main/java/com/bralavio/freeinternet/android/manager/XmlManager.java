/*
 * Parses an XML stream of point elements into AccessPoint objects and passes the full list to the
 * AccessPointsManager singleton. Each parse call resets the list and the field flags, then builds
 * a SAX handler. Its startElement sets a flag for the recognised child tag, characters collects
 * text, and endElement hands that text to setText, which stores it in the flagged field of the
 * current point and clears the flag. A tag ending in point appends the current object. Any
 * failure, including malformed XML, is printed and turned into a plain IOException, and then the
 * list is not handed on.
 */
package com.bralavio.freeinternet.android.manager;

import com.bralavio.freeinternet.android.data.AccessPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX reader that turns point elements into AccessPoints. Each flag is set by its start tag and
 * cleared when its end tag hands on the element's whole text.
 */
public class XmlManager {
    /**
     * The flags are instance fields, not handler fields, so each parse clears them first.
     */
    private boolean mID,mName,mAddress;
    private boolean mType=false, mRestriction=false,mIcon=false, mLocation=false,
                mRate=false,mOther=false,mApproved=false, mDate=false;
    
    /**
     * Filled by one parse and handed to AccessPointsManager at its end; each parse starts a new
     * list, so earlier results are not kept here.
     */
    private ArrayList<AccessPoint> mAccessPointArray;

    public void parse(InputStream in) throws IOException {
        mAccessPointArray= new ArrayList<AccessPoint>();
        mID = mName = mAddress = mType = mRestriction = mIcon = mLocation = mRate = mOther = mApproved = mDate = false;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            DefaultHandler dh = new DefaultHandler() {
                AccessPoint point;
                // The element's text so far; SAX may hand it on in several chunks.
                StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName,
                        String qName, Attributes attributes) throws SAXException {
                    // Clearing at every start tag drops text inside point that comes before its
                    // first child or between children, rather than storing it.
                    text.setLength(0);
                    // A point tag in any letter case starts a new object, which the following
                    // child fields fill.
                    if (qName.equalsIgnoreCase("point")) {
                        point = new AccessPoint();
                    }
                    // Tag names match ignoring case; unrecognised tags set no flag, so their text
                    // is ignored.
                    if (qName.equalsIgnoreCase("id")) {
                        mID = true;
                    } else if (qName.equalsIgnoreCase("wfname")) {
                        mName = true;
                    } else if (qName.equalsIgnoreCase("addres")) {
                        mAddress = true;
                    } else if (qName.equalsIgnoreCase("type")) {
                        mType = true;
                    } else if (qName.equalsIgnoreCase("restriction")) {
                        mRestriction = true;
                    } else if (qName.equalsIgnoreCase("icon")) {
                        mIcon = true;
                    } else if (qName.equalsIgnoreCase("location")) {
                        mLocation = true;
                    } else if (qName.equalsIgnoreCase("rate")) {
                        mRate = true;
                    } else if (qName.equalsIgnoreCase("other")) {
                        mOther = true;
                    } else if (qName.equalsIgnoreCase("approved")) {
                        mApproved = true;
                    } else if (qName.equalsIgnoreCase("date")) {
                        mDate = true;
                    }
                }

                @Override
                public void endElement(String uri, String localName,
                        String qName) throws SAXException {
                    // Runs for every end tag; when no flag is set, as on point's own end tag after
                    // its children, setText does nothing with the buffered text.
                    setText(text.toString().toCharArray(), 0, text.length());
                    text.setLength(0);
                    if (qName.endsWith("point")) {
                        mAccessPointArray.add(point);
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length)
                        throws SAXException {
                    text.append(ch, start, length);
                }

                // Hands an element's whole text to the field whose flag is set.
                private void setText(char[] ch, int start, int length) {
                    // Flags are checked in a fixed order and only the first set one is used; each
                    // branch clears its own flag so the next element's text goes elsewhere.
                    if (mID) 
                    {
                        mID = false;
                        point.setmID(new String(ch, start, length));
                    }
                    else if (mName)
                    {
                        mName = false;
                        point.setmName(new String(ch, start, length));
                    }
                    else if (mAddress)
                    {
                        mAddress = false;
                        point.setmAddress(new String(ch, start, length));
                    }
                    else if (mType)
                    {
                        // Numeric fields keep the text up to its first newline and parse it. Text
                        // that is not a plain integer, such as " 3" with a leading space or "abc",
                        // is logged and stored as 0, while "3\n  " gives 3.
                        String startStr = new String(ch, start, length);
                        if(startStr.indexOf("\n") != -1)
                        {
                            startStr = startStr.substring(0,startStr.indexOf("\n"));
                        }
                        mRate = false;
                        int value = 0;
                        try{
                            value = Integer.parseInt(startStr);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                        mType = false;
                        point.setmType(value);
                    }
                    else if (mRestriction)
                    {
                        // Same newline cut and 0 default as the type field.
                        String startStr = new String(ch, start, length);
                        if(startStr.indexOf("\n") != -1)
                        {
                            startStr = startStr.substring(0,startStr.indexOf("\n"));
                        }
                        mRate = false;
                        int value = 0;
                        try{
                            value = Integer.parseInt(startStr);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                        mRestriction = false;
                        point.setmRestriction(value);
                    }
                    else if (mIcon)
                    {
                        mIcon = false;
                        // The raw text goes through the point's own iconForString before it is
                        // stored.
                        point.setmIcon(point.iconForString(new String(ch, start, length)));
                    }
                    else if (mLocation)
                    {
                        mLocation = false;
                        // Location text goes through formatLocation on the point, and date text
                        // below through formatDateFromString, rather than being stored as read.
                        point.setmLocation(point.formatLocation(new String(ch, start, length)));
                    }
                    else if (mRate)
                    {
                        // Same parsing as type; a failed parse stores rate 0.
                        String startStr = new String(ch, start, length);
                        if(startStr.indexOf("\n") != -1)
                        {
                            startStr = startStr.substring(0,startStr.indexOf("\n"));
                        }
                        mRate = false;
                        int rateValue = 0;
                        try{
                            rateValue = Integer.parseInt(startStr);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                        point.setmRate(rateValue);
                    }
                    else if (mOther)
                    {
                        mOther = false;
                        point.setmOther(new String(ch, start, length));
                    }
                    else if (mApproved)
                    {
                        mApproved = false;
                        // Approved uses the same newline cut and 0 default.
                        String startStr = new String(ch, start, length);
                        if(startStr.indexOf("\n") != -1)
                        {
                            startStr = startStr.substring(0,startStr.indexOf("\n"));
                        }
                        mRate = false;
                        int value = 0;
                        try{
                            value = Integer.parseInt(startStr);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                        point.setmApproved(value);
                    }
                    else if (mDate)
                    {
                        mDate = false;
                        point.setmDate(point.formatDateFromString(new String(ch, start, length)));
                    }
                }

            };

            XMLReader xr = sp.getXMLReader();
            // Refuse external entities where the parser supports switching them off
            try {
                // setFeature throws SAXNotRecognizedException or SAXNotSupportedException, both
                // SAXExceptions, when a parser lacks the feature; that is logged and parsing goes
                // ahead.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            xr.setContentHandler(dh);

            // A null stream skips parsing, so an empty list is passed on below.
            if(in != null) {
                xr.parse(new InputSource(in));
            }

            // The list reaches the manager only after the whole document parsed without error.
            AccessPointsManager apm = AccessPointsManager.getInstance();
            apm.updateAccessPoints(mAccessPointArray);
        } catch (Exception e) {
            e.printStackTrace();
            // The cause is printed but not attached, so callers see a bare IOException.
            throw new IOException();
        }
    }
}
