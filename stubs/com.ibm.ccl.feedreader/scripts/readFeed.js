/*
 * Stand-in for the feed reader plug-in com.ibm.ccl.feedreader, which can't be had here.
 * getWebFeed fetches an RSS or Atom feed from this server and lists up to count of its
 * entries under element, each its title linked to the entry's link, with the entry's
 * description when abstractsOnly is true. The date arguments are taken and not used.
 */
function getWebFeed(feedId, element, abstractsOnly, count, dates, beginDate, endDate) {
	var request = new XMLHttpRequest();
	request.open("GET", feedId, true);
	request.onload = function() {
		var doc = request.responseXML;
		var items = doc.getElementsByTagName("item");
		if (items.length == 0)
			items = doc.getElementsByTagName("entry");
		var list = document.createElement("ul");
		for (var i = 0; i < items.length && i < count; i++) {
			var item = document.createElement("li");
			var link = document.createElement("a");
			var itemLink = items[i].getElementsByTagName("link")[0];
			link.href = itemLink.getAttribute("href") || itemLink.textContent;
			link.textContent = textOf(items[i], "title");
			item.appendChild(link);
			if (abstractsOnly) {
				var description = document.createElement("p");
				description.textContent = textOf(items[i], "description") || textOf(items[i], "summary");
				item.appendChild(description);
			}
			list.appendChild(item);
		}
		element.parentNode.appendChild(list);
	};
	request.send();
}

function textOf(node, tag) {
	var found = node.getElementsByTagName(tag)[0];
	return found ? found.textContent : "";
}
