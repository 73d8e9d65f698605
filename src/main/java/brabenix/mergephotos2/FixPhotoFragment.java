/*
 * Adds the people tagged in each photo's XMP metadata to its dc:subject keywords. A call to
 * gotVisibility starts a background thread that reads every external image path from MediaStore
 * and hands each one to processPhoto. processPhoto parses the XMP, collects person names from two
 * places, and rewrites the JPEG only when it has people but no subjects. The rewritten copy is
 * written next to the original, then swapped into its path. The hosting context must implement
 * OnFixPhotoFragmentListener, which onAttach checks.
 */
package brabenix.mergephotos2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FixPhotoFragment extends Fragment {

	public interface OnFixPhotoFragmentListener {
		public void onFixPhotoFragmentRequest(int requestCode);
	}

	OnFixPhotoFragmentListener mListener;

	@Override
	public void onAttach(@NonNull Context context) {
	    super.onAttach(context);
	    // The host is cast once on attach; a host of the wrong type fails here with a message
	    // naming it, rather than on some later use.
	    try { mListener = (OnFixPhotoFragmentListener) context; }
	    catch(ClassCastException e) {
		throw new ClassCastException(context + " must implement OnFixPhotoFragmentListener");
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The layout is inflated without being attached, because the fragment manager adds the
		// returned view to the container itself.
		return inflater.inflate(R.layout.fixphoto, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void gotVisibility() {
		// Each call starts its own thread, so two calls in a row can rewrite the same photos at
		// the same time.
		new Thread(this::fixPhotos).start();
	}

	private void fixPhotos() {
		String preParentDir = null;
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		String[] imageCountProjection = { "count(" + MediaStore.Images.Media._ID + ")" };
		Cursor cursor = BaseApplication.getAppContext().getContentResolver().query(uri, imageCountProjection, null, null, null);
		cursor.moveToFirst();
		cursor.close();
		// Sorting by bucket name puts rows of the same bucket next to each other. This is what
		// keeps the folder log line below from repeating for every photo.
		cursor = BaseApplication.getAppContext().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " DESC");
		if (cursor != null) {
		    int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    while (cursor.moveToNext()) {
			String absolutePathOfImage = cursor.getString(column_index_data);
			// For "/DCIM/Camera/a.jpg" the last '/' is at index 12, so parentDir is
			// "/DCIM/Camera".
			int endIndex = absolutePathOfImage.lastIndexOf('/');
			String parentDir = absolutePathOfImage.substring(0, endIndex);
			// Only the previous row is remembered, so a folder is logged again whenever its rows
			// are not contiguous.
			if (preParentDir == null || !preParentDir.equals(parentDir)) {
				preParentDir = parentDir;
				Log.w("Reading photos", preParentDir);
			}
			processPhoto(absolutePathOfImage);
		    }
		    cursor.close();
		}
	}

	private void processPhoto(String filePath) {
		File photoFile = new File(filePath);
		// Both lists keep insertion order. personList skips duplicates, so a name found both as an
		// element and as an attribute is stored once.
		List<String> personList = new ArrayList<>(), subjectList = new ArrayList<>();
		try {
			String xmlData = Imaging.getXmpXml(photoFile);
			if (xmlData != null) {
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// XMP never needs a DTD; refuse one where the parser supports it
				try {
					builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				builderFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				// getBytes uses the platform default charset to turn the XMP text back into bytes
				// for the parser.
				InputStream inputStream = new ByteArrayInputStream(xmlData.getBytes());
				Document document = builder.parse(inputStream);
				// The factory is not namespace-aware, so names match the literal prefix: an
				// element written with any other prefix is not found.
				NodeList personNodeList = document.getElementsByTagName("MPReg:PersonDisplayName");
				for (int i = 0; i < personNodeList.getLength(); i++) {
					Node node = personNodeList.item(i);
					String value = node.getTextContent();
					if (!personList.contains(value)) {
						personList.add(value);
					}
				}
				personNodeList = document.getElementsByTagName("rdf:Description");
				for (int i = 0; i < personNodeList.getLength(); i++) {
					Node node = personNodeList.item(i);
					// Region names are read from the mwg-rs:Name attribute on each
					// rdf:Description; an empty attribute is skipped.
					Node nameNode = node.getAttributes().getNamedItem("mwg-rs:Name");
					if (nameNode != null) {
						String value = nameNode.getTextContent();
						if (value != null && !value.isEmpty() && !personList.contains(value)) {
							personList.add(value);
						}
					}
				}
				NodeList subjectNodeList = document.getElementsByTagName("dc:subject");	// There should be one node
				if (subjectNodeList != null && subjectNodeList.getLength()>0) {
					// Every rdf:li under the first dc:subject counts as one subject, whatever
					// whitespace the XMP is indented with.
					NodeList liNodes = ((Element) subjectNodeList.item(0)).getElementsByTagName("rdf:li");
					for (int i = 0; i < liNodes.getLength(); i++) {
						Node node = liNodes.item(i);
						subjectList.add(node.getTextContent());
					}
				}
				// Photos that already have any subject are never touched, so existing keywords are
				// not merged or replaced.
				if (!personList.isEmpty() && subjectList.isEmpty()) {
					// The namespace is declared as a plain attribute so the serialized text binds
					// the rdf prefix even though the DOM node itself has no namespace.
					Element bagElement = document.createElement("rdf:Bag");	// doesn't have a namespace
					bagElement.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
					for (String name : personList) {
						Element personElement = document.createElement("rdf:li");
						personElement.setTextContent(name);
						bagElement.appendChild(personElement);
					}
					Element subjectElement = document.createElement("dc:subject");
					subjectElement.appendChild(bagElement);
					Element descnElement = document.createElement("rdf:Description");
					descnElement.setAttribute("rdf:about", "uuid:faf5bdd5-ba3d-11da-ad31-d33d75182f1b");
					descnElement.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
					descnElement.appendChild(subjectElement);
					// If the XMP has no rdf:RDF element, item(0) is null, the call throws, and the
					// catch below leaves the photo unchanged.
					document.getElementsByTagName("rdf:RDF").item(0).appendChild(descnElement);
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer transformer = tf.newTransformer();
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					StringWriter writer = new StringWriter();
					transformer.transform(new DOMSource(document), new StreamResult(writer));
					// Line breaks are stripped after serializing, so the XMP written into the JPEG
					// is a single line.
					xmlData = writer.getBuffer().toString().replaceAll("\n|\r", "");
					JpegXmpRewriter xmpRewriter = new JpegXmpRewriter();
					// The suffix goes before every ".j" or ".J" in the path, so "/DCIM/a.jpg"
					// becomes "/DCIM/a_new.jpg". A path without one is no JPEG and is left alone,
					// as writing to it would empty the photo itself.
					String newFilePath = filePath.replace(".j", "_new.j").replace(".J", "_new.J");
					if (newFilePath.equals(filePath))
						return;
					BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(Paths.get(newFilePath)));
					// The rewriter copies the JPEG from photoFile into the new file with its XMP
					// segment replaced by xmlData.
					xmpRewriter.updateXmpXml(photoFile, bos, xmlData);
					// Deleting the original and then renaming the copy puts the updated photo back
					// at the path MediaStore reported.
					photoFile.delete();
					File newFile = new File(newFilePath);
					newFile.renameTo(photoFile);
					Log.w("photo updated", filePath);
				}
			}
		} catch(Exception ex) {
			// ignore
		}
	}
}
