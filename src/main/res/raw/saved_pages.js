var savedPages = {
  getHTML: function() {
    return '<!DOCTYPE html>\n' + document.documentElement.outerHTML;
  },
  getResourceList: function() {
    var urls = [];
    var add = function(u) { if (u && urls.indexOf(u) < 0 && u.indexOf('data:') != 0) urls.push(u); };
    var i, n;
    n = document.images; for (i = 0; i < n.length; i++) add(n[i].src);
    n = document.getElementsByTagName('link'); for (i = 0; i < n.length; i++) if (n[i].rel == 'stylesheet') add(n[i].href);
    n = document.getElementsByTagName('script'); for (i = 0; i < n.length; i++) add(n[i].src);
    return JSON.stringify(urls);
  }
};
