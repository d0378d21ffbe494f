/*
 * Tests PdfHelpers.unProtect on a freshly built two-page A4 PDF that is encrypted with AES-128 and
 * forbids modification unless opened with the owner password "owner". Opened with that password,
 * unProtect must return a file with the source's name that is no longer encrypted and still has
 * both pages. Opened without any password, it must throw TaskPermissionsException.
 */
package code.util.pdf

import java.io.File

import org.junit.Assert._
import org.junit.Test
import org.sejda.impl.sambox.component.{DefaultPdfSourceOpener, PDDocumentHandler}
import org.sejda.model.exception.TaskPermissionsException
import org.sejda.model.input.PdfFileSource
import org.sejda.sambox.encryption.{StandardSecurity, StandardSecurityEncryption}
import org.sejda.sambox.pdmodel.common.PDRectangle
import org.sejda.sambox.pdmodel.encryption.AccessPermission

class PdfHelpersTest {

  /** A two page PDF that anyone may open, but only the owner may modify. */
  private def protectedPdf(): File = {
    val file = File.createTempFile("protected", ".pdf")
    // Each test builds its own PDF, so the temporary files are removed when the JVM exits.
    file.deleteOnExit()
    val handler = new PDDocumentHandler()
    handler.addBlankPage(PDRectangle.A4)
    handler.addBlankPage(PDRectangle.A4)
    val permissions = new AccessPermission()
    permissions.setCanModify(false)
    handler.savePDDocument(file, new StandardSecurity("owner", "", StandardSecurityEncryption.AES_128, permissions, true))
    file
  }

  @Test
  def unProtectSavesAnUnencryptedCopy(): Unit = {
    val source = PdfFileSource.newInstanceWithPassword(protectedPdf(), "owner")
    val copy = PdfHelpers.unProtect(source)

    assertEquals(source.getName, copy.getName)
    val document = PdfFileSource.newInstanceNoPassword(copy).open(new DefaultPdfSourceOpener()).getUnderlyingPDDocument
    assertFalse(document.isEncrypted)
    assertEquals(2, document.getNumberOfPages)
  }

  @Test(expected = classOf[TaskPermissionsException])
  def unProtectWithoutTheOwnerPasswordIsRefused(): Unit = {
    // Without the owner password the document's no-modify permission applies, so unProtect
    // refuses.
    PdfHelpers.unProtect(PdfFileSource.newInstanceNoPassword(protectedPdf()))
  }
}
