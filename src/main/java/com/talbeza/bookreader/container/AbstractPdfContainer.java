/*
 * Empty base for PDF containers, adding nothing to arrangeable containers.
 */
package com.talbeza.bookreader.container;

abstract class AbstractPdfContainer extends AbstractArrangeableContainer  {
}
