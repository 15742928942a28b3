/*
 * Checks AttachType's static mapping from a MIME type plus an optional file name to an
 * AttachmentType, and from a type or its integer code to a drawable.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnofen.community.sharon.AttachType.AttachmentType;

import org.junit.Test;

/** Attachment types and icons from MIME types and file names. */
public class AttachTypeTest
{
	@Test
	public void detectsTypesFromMimeAndName()
	{
		assertEquals( AttachmentType.IMAGE, AttachType.DetectAttachType( "image/png", "a.png" ) );
		assertEquals( AttachmentType.HTML, AttachType.DetectAttachType( "text/html", null ) );
		assertEquals( AttachmentType.TEXT, AttachType.DetectAttachType( "text/plain", null ) );
		assertEquals( AttachmentType.ZIP, AttachType.DetectAttachType( "application/x-gtar", null ) );
		assertEquals( AttachmentType.PDF, AttachType.DetectAttachType( "application/pdf", null ) );
		assertEquals( AttachmentType.PRESENTATION, AttachType.DetectAttachType( "application/vnd.ms-powerpoint", null ) );
		// For octet-stream the file name decides: a lowercase .rar gives ZIP, while .RAR gives
		// NONE, so the extension match is case-sensitive.
		assertEquals( AttachmentType.ZIP, AttachType.DetectAttachType( "application/octet-stream", "files.rar" ) );
		assertEquals( AttachmentType.NONE, AttachType.DetectAttachType( "application/octet-stream", "files.RAR" ) );
		// An unmapped MIME type with no name gives NONE rather than null.
		assertEquals( AttachmentType.NONE, AttachType.DetectAttachType( "application/json", null ) );
	}

	@Test
	public void iconsAndNumbers()
	{
		assertEquals( R.drawable.p_d_f, AttachType.ResourceForAttachType( AttachmentType.PDF ) );
		// IMAGE has no icon of its own and shares the text document drawable.
		assertEquals( R.drawable.document_text, AttachType.ResourceForAttachType( AttachmentType.IMAGE ) );
		// Code 4 maps to a type drawn with the zip icon; a code outside the enum gives null, not
		// NONE.
		assertEquals( R.drawable.zip, AttachType.ResourceForAttachType( AttachType.AttachmentType.IntToAttachType( 4 ) ) );
		assertNull( AttachmentType.IntToAttachType( 99 ) );
	}
}
