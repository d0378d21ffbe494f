package code.util.pdf

import org.sejda.core.support.io.IOUtils
import org.sejda.impl.sambox.component.DefaultPdfSourceOpener
import org.sejda.model.input.PdfSource

/** PDF helper functions */
object PdfHelpers {
  /**
    * Opens the source with owner permissions and saves a compressed copy to a temporary file
    */
  def unProtect(source: PdfSource[_]) = {
    val documentHandler = source.open(new DefaultPdfSourceOpener())
    documentHandler.getPermissions().ensureOwnerPermissions()
    documentHandler.setCreatorOnPDDocument()
    val filename = source.getName()
    val tmpFile = IOUtils.createTemporaryBufferWithName(filename)
    // Must be set before saving to affect the written file.
    documentHandler.setCompress(true)
    documentHandler.savePDDocument(tmpFile)
    tmpFile // return temp file we created
  }
}
