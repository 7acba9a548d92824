/*
 * Inserts an archived staff row carrying a 400x200 PNG and waits for the background job to fill
 * thumb_data. It then checks the stored SHA-256 of the original file and the JPEG type of the
 * thumbnail. Finally, the avatar route must serve exactly the stored thumbnail, as a 300x300
 * square.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** B02 staff photo thumbnails (minute + 3 s), then served by GET /api/staff/avatar/{id}. */
class StaffPhotoTest {
  @Test
  void photoGetsHashAndSquareThumbnail() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
    // An archived staff member of its own, so no staff list changes.
    int id = (Integer) Application.value("insert into application.staff (uid, sn, gn, profile, locale, is_archived, file_data,"
        + " file_name) values ('b02.photo', 'Photo', 'Staff', 'CT', 'en_GB', 1, ?, 'portrait.png') returning id", png.toByteArray());
    // Application.await repeats the query until the worker has written a thumbnail; its limit has
    // to cover one run of the job.
    assertTrue(Application.await(70, "select thumb_data is not null from application.staff where id = ?", id));
    // file_hash is the SHA-256 of the original PNG bytes, not of the thumbnail.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(png.toByteArray()),
        (byte[]) Application.value("select file_hash from application.staff where id = ?", id));
    assertEquals("image/jpeg", Application.value("select thumb_type from application.staff where id = ?", id));
    byte[] thumb = (byte[]) Application.value("select thumb_data from application.staff where id = ?", id);

    // The staff directory re-reads its table at most every 5 s.
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    HttpResponse<byte[]> avatar = sf.bytes("/api/staff/avatar/" + id);
    // Allows up to 12 retries 500 ms apart, 6 s in all, which outlasts the 5 s re-read window.
    for (int i = 0; i < 12 && avatar.statusCode() == 404; i++) {
      Thread.sleep(500);
      avatar = sf.bytes("/api/staff/avatar/" + id);
    }
    assertEquals(200, avatar.statusCode());
    assertEquals("image/jpeg", avatar.headers().firstValue("Content-Type").orElse(""));
    // The served body must equal the stored thumbnail byte for byte.
    assertArrayEquals(thumb, avatar.body());
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(avatar.body()));
    // The 2:1 source comes back square, at 300 by 300.
    assertEquals(300, image.getWidth());
    assertEquals(300, image.getHeight());
  }
}
