/*
 * Checks the drop area. An upload is stored under DATA_DIR in a directory named by its cache id,
 * holding the bytes in "data" and the cleaned file name in "name". A GET of that id returns a JPEG
 * thumbnail sized by the drop kind; a PDF is rendered from its first page. The test also covers an
 * unknown kind, an upload over the size limit and an unknown id. The PDF constant and png() are
 * shared with the other document tests.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** J14 drop area: the file cache (B07) and its thumbnails made by ImageMagick (B06). */
class FileDropTest {
  /** A one-page PDF (no cross-reference table: Ghostscript rebuilds it). */
  static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
      + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
      + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 280]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
      .getBytes(StandardCharsets.US_ASCII);

  /**
   * Encodes a blank RGB image of the given size as PNG, giving valid image bytes of any size.
   */
  static byte[] png(int width, int height) throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
    return png.toByteArray();
  }

  @Test
  void uploadIsCachedWithItsThumbnailAndRefusedOverTheLimit() throws Exception {
    Session jane = Session.signedOn("jane.doe", "sample-jane");
    byte[] png = png(800, 600);
    String id = jane.drop("a4portrait", "floor plan.png", "image/png", png);
    Path entry;
    // The depth of 6 bounds the search under DATA_DIR; the cache directory is found by its name,
    // the id.
    try (Stream<Path> dirs = Files.find(Application.DATA_DIR.toPath(), 6, (p, a) -> p.endsWith(id) && a.isDirectory())) {
      entry = dirs.findFirst().orElseThrow();
    }
    assertArrayEquals(png, Files.readAllBytes(entry.resolve("data")));
    // The space in "floor plan.png" is stored as an underscore.
    assertEquals("floor_plan.png", Files.readString(entry.resolve("name")));

    HttpResponse<byte[]> thumb = jane.bytes("/api/drop/" + id);
    assertEquals(200, thumb.statusCode());
    assertEquals("image/jpeg", thumb.headers().firstValue("Content-Type").orElse(""));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumb.body()));
    // The 800x600 landscape input comes back as a 420x594 portrait: the frame is set by the
    // a4portrait kind, not by the input.
    assertEquals(420, image.getWidth());
    assertEquals(594, image.getHeight());
    // A PDF's first page through ImageMagick's PDF coder (Ghostscript).
    assertEquals(200, jane.bytes("/api/drop/" + jane.drop("photo", "lease.pdf", "application/pdf", PDF)).statusCode());

    // "file" is not a drop kind, so the upload answers 400.
    assertEquals(400, jane.upload("/api/drop/", "file", "a.png", "image/png", png).statusCode());
    // 33 << 20 is 33 MiB, more than the upload accepts, so it answers 413.
    assertEquals(413, jane.upload("/api/drop/", "a4portrait", "big.png", "image/png", new byte[33 << 20]).statusCode());
    assertEquals(404, jane.get("/api/drop/" + UUID.randomUUID()).statusCode());
  }
}
