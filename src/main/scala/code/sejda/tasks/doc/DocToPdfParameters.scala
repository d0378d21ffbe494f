package code.sejda.tasks.doc

import org.sejda.model.parameter.base.MultipleSourceMultipleOutputParameters

/** Parameters of [[DocToPdfTask]]: the Word documents to convert and where their PDFs go. */
class DocToPdfParameters extends MultipleSourceMultipleOutputParameters
