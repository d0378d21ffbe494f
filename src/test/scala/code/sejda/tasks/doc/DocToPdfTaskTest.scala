/*
 * Checks that running DocToPdfParameters through Sejda's task execution service turns each Word
 * document into its own PDF, and that a bad source in the batch leaves no PDF behind. The helpers
 * work in order: docx writes real one-paragraph .docx files into inDir, convert sends them all as
 * one batch into outDir, and text reads back the words of a produced PDF. JUnit builds a new
 * instance for each test, so each test gets fresh inDir and outDir and sees only its own output.
 */
package code.sejda.tasks.doc

import java.io.File
import java.nio.file.Files

import org.docx4j.openpackaging.packages.WordprocessingMLPackage
import org.junit.Assert._
import org.junit.Test
import org.sejda.core.service.DefaultTaskExecutionService
import org.sejda.impl.sambox.component.DefaultPdfSourceOpener
import org.sejda.model.input.{FileSource, PdfFileSource}
import org.sejda.model.output.FileOrDirectoryTaskOutput
import org.sejda.sambox.text.PDFTextStripper

class DocToPdfTaskTest {

  private val inDir = Files.createTempDirectory("docs").toFile
  private val outDir = Files.createTempDirectory("pdfs").toFile

  private def docx(name: String, text: String): File = {
    val file = new File(inDir, name + ".docx")
    val document = WordprocessingMLPackage.createPackage()
    document.getMainDocumentPart.addParagraphOfText(text)
    document.save(file)
    file
  }

  private def convert(sources: File*): Unit = {
    val params = new DocToPdfParameters()
    sources.foreach(source => params.addSource(FileSource.newInstance(source)))
    params.setOutput(FileOrDirectoryTaskOutput.directory(outDir))
    // With this prefix, sources "first" and "second" given in that order become 1-first.pdf and
    // 2-second.pdf, the names the first test expects.
    params.setOutputPrefix("[FILENUMBER]-[BASENAME]")
    new DefaultTaskExecutionService().execute(params)
  }

  private def text(pdf: File): String =
    new PDFTextStripper().getText(PdfFileSource.newInstanceNoPassword(pdf).open(new DefaultPdfSourceOpener()).getUnderlyingPDDocument)

  @Test
  def convertsEachDocumentToANumberedPdf(): Unit = {
    convert(docx("first", "Hello from the first"), docx("second", "Hello from the second"))

    assertEquals(Set("1-first.pdf", "2-second.pdf"), outDir.list().toSet)
    assertTrue(text(new File(outDir, "1-first.pdf")).contains("Hello from the first"))
    assertTrue(text(new File(outDir, "2-second.pdf")).contains("Hello from the second"))
  }

  @Test
  def aSourceThatIsNotAWordFileFailsTheBatchAndWritesNothing(): Unit = {
    val notWord = new File(inDir, "notes.docx")
    // The file keeps the .docx extension but holds plain text, so only its content marks it as not
    // a Word file.
    Files.write(notWord.toPath, "plain text".getBytes)

    try {
      convert(docx("first", "Hello"), notWord)
      fail("the batch converted a file that is not a Word document")
    } catch {
      // Any exception counts as the expected failure, since the check that matters is that outDir
      // stays empty.
      case _: Exception =>
    }
    // Only Sejda's hidden temporary buffers, removed when the JVM exits, may stand there.
    assertEquals(Nil, outDir.list().toList.filterNot(_.startsWith(".sejdaTmp")))
  }
}
