/*
 * Converts each Word source in the parameters to a PDF using docx4j and Apache FOP. For each
 * source, execute checks for cancellation, writes the conversion to a temporary buffer, names it
 * from the output prefix and step number, and reports progress. The writer is handed to the output
 * destination only after every source is converted. convertToPdf loads the package, refreshes its
 * fields, maps fonts and renders through FO.
 */
package code.sejda.tasks.doc

import java.io.{File, FileOutputStream}

import org.apache.commons.io.IOUtils
import org.docx4j.Docx4J
import org.docx4j.convert.out.FOSettings
import org.docx4j.fonts.fop.util.FopConfigUtil
import org.docx4j.fonts.{IdentityPlusMapper, PhysicalFonts}
import org.docx4j.model.fields.FieldUpdater
import org.docx4j.openpackaging.packages.WordprocessingMLPackage
import org.sejda.core.notification.dsl.ApplicationEventsNotifier._
import org.sejda.core.support.io.IOUtils.createTemporaryBuffer
import org.sejda.core.support.io.OutputWriters.newMultipleOutputWriter
import org.sejda.core.support.io.model.FileOutput.file
import org.sejda.core.support.prefix.NameGenerator._
import org.sejda.core.support.prefix.model.NameGenerationRequest.nameRequest
import org.sejda.model.exception.TaskException
import org.sejda.model.task.BaseTask
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.util.control.NonFatal

class DocToPdfTask extends BaseTask[DocToPdfParameters] {

  val logger = LoggerFactory.getLogger(getClass())

  @throws(classOf[TaskException])
  override def execute(parameters: DocToPdfParameters): Unit = {

    // currentStep is incremented before naming, so three sources are numbered and reported as 1 of
    // 3, 2 of 3 and 3 of 3.
    val totalSteps = parameters.getSourceList.size()
    var currentStep = 0

    val outputWriter = newMultipleOutputWriter(parameters.getExistingOutputPolicy, executionContext())

    parameters.getSourceList.foreach(source => {
      executionContext.assertTaskNotCancelled
      logger.debug("Opening {}", source)
      currentStep += 1
      val tmpPdfFile = createTemporaryBuffer(parameters.getOutput)
      // A source that is not File-backed fails this cast with a ClassCastException.
      convertToPdf(source.getSource.asInstanceOf[File], tmpPdfFile)

      val outName = nameGenerator(parameters.getOutputPrefix)
        .generate(nameRequest().originalName(source.getName).fileNumber(currentStep))

      outputWriter.addOutput(file(tmpPdfFile).name(outName))

      notifyEvent(executionContext.notifiableTaskMetadata()).
        stepsCompleted(currentStep).outOf(totalSteps)
    })

    // Because outputs are written only here, a failure inside the loop means nothing is written.
    parameters.getOutput.accept(outputWriter)
  }

  private def convertToPdf(source: File, out: File) {
    // Only physical fonts whose names match this pattern are discovered, and the pattern is set
    // before the package loads.
    PhysicalFonts.setRegex(
      ".*(Courier New|Arial|Times New Roman|Comic Sans|Georgia|Impact|Lucida Console|Lucida Sans Unicode|Palatino Linotype|Tahoma|Trebuchet|Verdana|Symbol|Webdings|Wingdings|MS Sans Serif|MS Serif).*")

    val wordMLPackage: WordprocessingMLPackage = WordprocessingMLPackage.load(source)

    try {
      // If the field update fails, the error is logged and the document renders with its stored
      // field values.
      new FieldUpdater(wordMLPackage).update(true)
    } catch {
      case NonFatal(e) => logger.warn("Failed to update fields", e)
    }

    // The mapper must be set first, because the FOP configuration below is built from
    // getFontMapper.
    wordMLPackage.setFontMapper(new IdentityPlusMapper())

    val foSettings: FOSettings = Docx4J.createFOSettings()

    // Disable FOP's strict validation so imperfect documents still render
    val apacheFopConfiguration =
      FopConfigUtil.createDefaultConfiguration(wordMLPackage.getFontMapper,
        wordMLPackage.getMainDocumentPart.fontsInUse())
        .replace("<fop version=\"1.0\">",
          "<fop version=\"1.0\"><strict-validation>false</strict-validation>")

    foSettings.setApacheFopConfiguration(apacheFopConfiguration)

    foSettings.setWmlPackage(wordMLPackage)

    val os: FileOutputStream = new FileOutputStream(out)

    // The stream is closed even if rendering throws.
    try {
      Docx4J.toFO(foSettings, os, Docx4J.FLAG_EXPORT_PREFER_XSL)
      logger.debug(s"Saved pdf to  $out")
    } finally {
      IOUtils.closeQuietly(os)
    }
  }

  override def after(): Unit = {}
}
